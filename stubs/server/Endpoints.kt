/*
 * Stand-in for the app's backend server: one handler per endpoint, grouped as the app's API
 * service interfaces group them (UserApiService, SystemApiService, ...). To add an endpoint, add
 * an on(path) { call -> data } line to its group; a new group is one more line in allRoutes().
 */
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * Builds one Routes table by calling each group's registration function in turn. Each on(path)
 * handler takes the call and reads its body, headers and shared state. It returns a map, list,
 * boolean or string as the answer, or throws ApiError with a status code and message. The order of
 * these calls matters where one group wraps another. groupChatApi uses find to look up the
 * handlers already registered for content/multiChat/send and content/aiAdUnlockDetail/add and
 * passes other requests on to them, so it has to come after whichever groups register those paths.
 */
fun allRoutes(): Routes = Routes().apply {
    userApi()
    systemApi()
    contentApi()
    behaviorApi()
    adApi()
    squareApi()
    unlockApi()
    dataApi()
    haremApi()
    mineApi()
    roleApi()
    homeApi()
    sceneChatApi()
    payApi()
    miscApi()
    chatApi()
    groupChatApi()
    versionApi()
    squareSceneApi()
    oldChatApi()
}

private val gson = Gson()
private val mapType = object : TypeToken<Map<String, Any?>>() {}.type

/** A request body as a plain map, for the records tests read */
fun JsonObject.toMap(): Map<String, Any?> = gson.fromJson(this, mapType)

/** Blank, all zeros or zeros with hyphens (a device without OAID) is no identity, as the app judges */
private fun isIdentity(id: String?): Boolean = !id.isNullOrBlank() && id.any { it != '0' && it != '-' }

// ── UserApiService ──────────────────────────────────

private fun Routes.userApi() {
    on("user/loginByIdentity") { c ->
        val source = listOf("boxId", "oaid", "umid").firstOrNull { isIdentity(c.body.str(it)) }
            ?: throw ApiError(400, "缺少设备标识")
        val identity = c.body.str(source)!!.trim()
        val user = c.state.userByIdentity(identity)
            ?: if (c.body.bool("autoRegister")) c.state.addUser(identity) else throw ApiError(404, "用户不存在")
        user.umInit = source == "umid" || !isIdentity(c.body.str("oaid"))
        mapOf(
            "token" to c.state.newToken(user),
            "userId" to user.id.toString(),
            "umInit" to user.umInit,
            "channelId" to c.header("channel"),
            "subChannelId" to null
        )
    }
    on("user/loginValid") { c ->
        mapOf("valid" to (c.user != null), "isInitUmid" to (c.user?.umInit ?: false))
    }
    on("user/info") { c ->
        val u = c.me
        mapOf(
            "id" to u.id.toString(),
            "nickname" to u.nickname,
            "avatarUrl" to u.avatarUrl,
            "gender" to u.gender?.toString(),
            "avatarFrameUrl" to c.equippedFrame(u)?.imageUrl,
            "hasExclusiveAvatarFrame" to false,
            // As the mine page reads it: an expiry more than 50 years ahead is a permanent membership
            "hasPermanentDiamondMember" to (u.vip && (u.vipExpireAt ?: 0) > System.currentTimeMillis() + PERMANENT_MEMBER_MS),
            "vip" to u.vip,
            "expireTime" to u.vipExpireAt?.takeIf { u.vip }?.let { timeText(it) },
            "noRisk" to u.noRisk,
            "uid" to u.id.toString(),
            "createTime" to timeText(u.registeredAt),
            "identityBadges" to emptyList<Any>()
        )
    }
    on("user/inviteBind") { c ->
        val u = c.me
        val inviter = c.body.str("inviteCode")?.let { c.state.userByInviteCode(it) }
        val success = inviter != null && inviter !== u && u.boundInviteCode == null
        if (success) u.boundInviteCode = inviter!!.inviteCode
        mapOf("success" to success)
    }
}

// ── SystemApiService ────────────────────────────────

private fun Routes.systemApi() {
    on("system/config/all") { c ->
        val ads = c.state.catalog.advertisement.deepCopy()
        ads.addProperty("numberOfAds", c.state.config.numberOfAds)
        ads.addProperty("statusType", c.state.config.preAdsStatusType)
        mapOf("sys" to mapOf("ad" to c.state.catalog.ad), "advertisement" to ads)
    }
    on("system/openApp") { c ->
        c.me.openAppCount++
        true
    }
    on("system/unlockConfig/all") { c ->
        val custom = UnlockConfig("CUSTOM_ROLE_CREATE", c.state.config.customRoleCreateAdCount)
        listOf(custom) + c.state.catalog.unlockConfigs.filter { it.code != custom.code }
    }
}

// ── ContentApiService ───────────────────────────────

private fun Routes.contentApi() {
    on("content/aiIntimacy/config") { c -> c.state.catalog.intimacy }
    on("content/greeting/trigger") { _ -> true }
    on("content/guide/hobbyTags") { c ->
        val gender = c.body.int("gender")
        if (gender != 1 && gender != 2) throw ApiError(400, "性别参数错误")
        c.state.catalog.hobbyTags[gender.toString()] ?: emptyList<HobbyTag>()
    }
    on("v5/guide/submit") { c ->
        val u = c.me
        val gender = c.body.int("gender")?.takeIf { it in 1..2 }
        u.guide = GuideSubmission(
            gender = gender,
            tagIds = c.body.longs("tagIds"),
            aesthetic = c.body.str("aesthetic"),
            personality = c.body.str("personality"),
            setupStep = c.body.int("setupStep")
        )
        u.gender = gender
        true
    }
}

// ── BehaviorApiService ──────────────────────────────

private fun Routes.behaviorApi() {
    on("behavior/add") { c ->
        c.state.behaviours += c.body.toMap()
        "ok"
    }
    on("content/aiAdClickStat/add") { _ -> true }
    on("content/aiAdExposureDetail/add") { _ -> true }
}

// ── AdApiService ────────────────────────────────────

private fun Routes.adApi() {
    on("ad/syncAdRecord") { c ->
        c.state.adRecords += c.body.toMap()
        "ok"
    }
    on("ad/loadAdInfo") { _ -> "ok" }
    on("member/addCount") { _ -> true }
}

// ── SquareApiService ────────────────────────────────

private fun Routes.squareApi() {
    on("content/customRole/createPermission") { c ->
        val u = c.me
        val cfg = c.state.config
        mapOf(
            "needUnlock" to (!u.customRoleUnlocked && cfg.customRoleCreateNeedsUnlock),
            "unlocked" to u.customRoleUnlocked,
            "adCount" to cfg.customRoleCreateAdCount
        )
    }
    on("content/customRole/unlock") { c ->
        val u = c.me
        val groupId = c.body.str("groupId")
        val watched = c.state.adRecords.count {
            groupId != null && it["groupId"] == groupId && it["adBehavior"] in c.state.config.rewardCloseBehaviors
        }
        if (watched < c.state.config.customRoleCreateAdCount) throw ApiError(601, "请先观看广告")
        u.customRoleUnlocked = true
        true
    }
}
