/*
 * Stand-in for the app's backend server: everything it knows, held in memory. The fields are
 * public and mutable so that tests in the same JVM can read and set them; the server changes them
 * only while holding the ServerState lock (synchronized(state)), and tests may do the same.
 */
package server

import java.math.BigInteger
import java.util.UUID

/** Switches the server's answers depend on */
class ServerConfig {
    /** advertisement.statusType: "3" lets the app choose pre-ads, the guide or the main screen; other values send it to the main screen */
    var preAdsStatusType = "3"
    /** advertisement.numberOfAds: pre-ads to watch */
    var numberOfAds = 3
    /** noRisk given to each new user */
    var newUserNoRisk = false
    /** Reward ads to watch before creating a custom role (unlock config CUSTOM_ROLE_CREATE) */
    var customRoleCreateAdCount = 1
    /** Whether a user who has not unlocked custom roles must watch ads before creating one */
    var customRoleCreateNeedsUnlock = false
    /** adBehavior values that mean a reward ad was closed after its reward (AdBehavior.AD_CLOSE) */
    var rewardCloseBehaviors = setOf("AD_CLOSE")
    /** Coins each new user starts with */
    var newUserCoins = 0L
    /** Reward ads and coins an unlock point not in the catalogue's unlockPoints asks for */
    var unlockAdCount = 1
    var unlockCoinCost = 50L
    /** Business code of a coin unlock the balance cannot pay (520 心动币不足; the chats use 609) */
    var coinShortCode = 520
}

/** What the guide screens sent (v5/guide/submit); gender null when it was not chosen */
data class GuideSubmission(
    val gender: Int?,
    val tagIds: List<Long>,
    val aesthetic: String?,
    val personality: String?,
    val setupStep: Int?
)

class User(val id: Long, val identity: String) {
    /** Every token issued by login; all stay valid */
    val tokens = mutableListOf<String>()
    var nickname = "用户$id"
    var avatarUrl: String? = null
    /** 1 男, 2 女, null until the guide sets it */
    var gender: Int? = null
    /** VIP until vipExpireAt, the end of the membership bought (a test may set vip without one) */
    var vip = false
        get() = field && (vipExpireAt ?: Long.MAX_VALUE) > System.currentTimeMillis()
    var vipExpireAt: Long? = null
    var noRisk = false
    /** Coin balance; every change goes into coinFlows, a plain assignment as a balance adjustment */
    var coins: Long
        get() = balance
        set(value) = changeCoins(value - balance, "ADJUST", "余额调整")
    private var balance = 0L
    /** Every coin change, oldest first */
    val coinFlows = mutableListOf<CoinFlow>()
    /** When the user was created (addUser); the new-user day-2 gift counts days from it */
    var registeredAt = System.currentTimeMillis()
    /** The code another user gave this user (user/inviteBind), null until bound */
    var boundInviteCode: String? = null
    var guide: GuideSubmission? = null
    var openAppCount = 0
    var customRoleUnlocked = false
    /** Whether the last login asked the app to initialise its statistics SDK */
    var umInit = false

    /** This user's own invite code: 8 characters computed from the id */
    val inviteCode: String get() = inviteCodeOf(id)

    /** Adds amount (negative to spend) to the balance and records it in coinFlows */
    fun changeCoins(amount: Long, bizType: String, bizTypeDesc: String, scene: String? = null, sceneDesc: String? = null) {
        if (amount == 0L) return
        balance += amount
        coinFlows += CoinFlow(coinFlows.size + 1L, amount, balance, bizType, bizTypeDesc, scene, sceneDesc, System.currentTimeMillis())
    }
}

/** One coin change: amount is positive for income, negative for spending; balanceAfter the balance it left */
data class CoinFlow(
    val flowId: Long,
    val amount: Long,
    val balanceAfter: Long,
    val bizType: String,
    val bizTypeDesc: String,
    val scene: String?,
    val sceneDesc: String?,
    val time: Long
)

/** Base 36 of id times an odd constant that is no multiple of 3, mod 36^8: unique per id */
fun inviteCodeOf(id: Long): String {
    val n = BigInteger.valueOf(id).multiply(BigInteger.valueOf(2_654_435_761L)).mod(BigInteger.valueOf(36).pow(8))
    return n.toString(36).uppercase().padStart(8, '0')
}

class ServerState(val catalog: Catalog) {
    var config = ServerConfig()
    val users = mutableListOf<User>()
    /** Bodies of behavior/add, as maps */
    val behaviours = mutableListOf<Map<String, Any?>>()
    /** Bodies of ad/syncAdRecord, as maps */
    val adRecords = mutableListOf<Map<String, Any?>>()
    /** Unlock operations opened by v5/unlock/query; the unlocked ones are what each user has */
    val unlockOperations = mutableListOf<UnlockOperation>()
    /** Feedback, uploads, seed plan, cosmetics, ... (DataEndpoints.kt) */
    val data = DataState()
    /** Intimacy, chats, ranking names, custom roles, profile edits (MineEndpoints.kt) */
    val mine = MineState()
    /** Identities, albums, custom roles, moments (RoleEndpoints.kt) */
    val role = RoleState()
    /** Scene chats, group chats and story chats (SceneEndpoints.kt) */
    val scene = SceneState()
    /** Orders, retention offers, avatar frames (PayEndpoints.kt) */
    val pay = PayState()
    /** Invites, referral tasks, lucky wheel, crash reports (MiscEndpoints.kt) */
    val misc = MiscState()
    /** Hall of fame, membership videos, call names (OldChatEndpoints.kt) */
    val oldChat = OldChatState()
    /** Published app versions and the update prompts users closed (VersionEndpoints.kt) */
    val version = VersionState()
    var nextUserId = 10001L

    fun userByToken(token: String?): User? =
        if (token.isNullOrBlank()) null else users.firstOrNull { token in it.tokens }

    fun userByIdentity(identity: String): User? = users.firstOrNull { it.identity == identity }

    fun userByInviteCode(code: String): User? = users.firstOrNull { it.inviteCode.equals(code.trim(), ignoreCase = true) }

    fun addUser(identity: String): User {
        val user = User(nextUserId++, identity)
        user.noRisk = config.newUserNoRisk
        user.changeCoins(config.newUserCoins, "NEW_USER", "新用户赠送")
        users += user
        return user
    }

    fun newToken(user: User): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        user.tokens += token
        return token
    }

    /** Back to a fresh server: no users, no records, default config */
    fun reset() {
        config = ServerConfig()
        users.clear()
        behaviours.clear()
        adRecords.clear()
        unlockOperations.clear()
        data.reset()
        mine.reset()
        role.reset()
        scene.reset()
        pay.reset()
        misc.reset()
        oldChat.reset()
        version.reset()
        nextUserId = 10001L
        resetChat()
    }
}
