/*
 * Stand-in for the app's backend server: the older chat screen's extras (ChatActivity) and the
 * hall of fame. The hall lists catalogue characters named in oldchat.json; a celebrity is unlocked
 * for a user once two reward ads of one ad group have closed with their reward. Membership grades
 * are earned by watching videos (member/addCount counts them per user) and claimed by aiVip/add.
 * The chat itself (ai/chat/completions without a chatId, aiChatConsumptionRecord/getAiHistoryInfo
 * with a character's id) shares the one-to-one chat's store (ChatEndpoints.kt): its records, its
 * turns and sensitive words, and the reply composed from the character and the words, streamed as
 * server-sent events ("data: {content}" pieces, then a done event with the whole reply).
 * Where another group already answers a path (content/aiAdUnlockDetail/add, member/addCount, the
 * scene chats' completions and history), the handler here takes its own requests and hands the
 * rest to the earlier handler, so oldChatApi() is registered after those groups.
 */
package server

import com.google.gson.Gson
import java.io.File
import java.time.LocalDate

data class Celebrity(val aiId: Long = 0, val introduction: String? = null)

data class VipGrade(val memberType: String = "", val name: String = "", val videoCount: Int = 0)

class OldChatCatalog(
    val celebrities: List<Celebrity> = emptyList(),
    val vipGrades: List<VipGrade> = emptyList(),
    val vipDownloadUrl: String = ""
) {
    companion object {
        /** Beside catalog.json (system property stub.catalog), as oldchat.json */
        fun load(): OldChatCatalog {
            val dir = File(System.getProperty("stub.catalog") ?: Catalog.DEFAULT_PATH).parentFile
            return Gson().fromJson(File(dir, "oldchat.json").readText(Charsets.UTF_8), OldChatCatalog::class.java)
        }
    }
}

class OldChatState {
    /** userId to the celebrities that user unlocked */
    val unlockedCelebrities = mutableMapOf<Long, MutableSet<Long>>()
    /** (userId, memberType) to videos watched toward that grade since the last claim */
    val vipVideos = mutableMapOf<Pair<Long, String>, Int>()
    /** (userId, aiId) to the name that character calls the user */
    val callNames = mutableMapOf<Pair<Long, Long>, String>()

    fun reset() {
        unlockedCelebrities.clear()
        vipVideos.clear()
        callNames.clear()
    }
}

/** Reward ads a celebrity takes to unlock */
const val CELEBRITY_UNLOCK_ADS = 2

private val oldChatCatalog by lazy { OldChatCatalog.load() }

fun Routes.oldChatApi() {
    val earlierUnlockDetail = find("content/aiAdUnlockDetail/add")?.first
    val earlierAddCount = find("member/addCount")?.first
    val earlierCompletions = find("ai/chat/completions")?.first
    val earlierHistory = find("aiChatConsumptionRecord/getAiHistoryInfo")?.first

    // ── The chat: ChatActivity ──
    on("aiChatConsumptionRecord/getAiHistoryInfo") { c ->
        val id = c.body.str("aiAdConfigId")?.toDoubleOrNull()?.toLong()
        val ai = c.state.catalog.characters.firstOrNull { it.id == id }
            ?: return@on earlierHistory?.invoke(c) ?: throw ApiError(404, "角色不存在")
        val pageNo = (c.body.int("pageNo") ?: 1).coerceAtLeast(1)
        val pageSize = (c.body.int("pageSize") ?: 20).coerceAtLeast(1)
        // Newest first, as the screen walks them reversed
        val records = c.me.chat.of(ai.id.toString()).reversed().drop((pageNo - 1) * pageSize).take(pageSize)
        mapOf("records" to records.map { mapOf("id" to it.id.toString(), "userQuestion" to it.userQuestion, "aiAnswer" to it.aiAnswer) })
    }
    on("ai/chat/completions") { c ->
        if (!c.body.str("chatId").isNullOrBlank()) {
            return@on earlierCompletions?.invoke(c) ?: throw ApiError(404, "聊天不存在")
        }
        val u = c.me
        val id = c.body.str("aiAdConfigId")?.toDoubleOrNull()?.toLong()
        val ai = c.character(id)
        val roleId = ai.id.toString()
        val words = c.body.getAsJsonArray("messages")?.map { it.asJsonObject }
            ?.lastOrNull { it.str("role") == "user" }?.str("content")?.trim().orEmpty()
        if (words.isEmpty()) throw ApiError(400, "消息不能为空")
        val cfg = c.state.chatConfig
        if (cfg.bannedWords.any { it in words }) throw ApiError(602, "消息包含敏感内容，请换个说法")
        val used = u.chat.of(roleId).count { it.userQuestion.isNotEmpty() }
        if (used >= cfg.freeTurnsPerRole + (u.chat.turnsBought[roleId] ?: 0)) throw ApiError(601, "回复次数不足")
        val reply = composeReply(ai, words, used, 1, u.chat.persona[roleId]?.first)
        val record = ChatRecord(nextRecordId++, roleId, words, reply, LocalDate.now())
        u.chat.records += record
        streamReply(reply, record.id.toString(), "")
    }

    // ── Hall of fame: HallOfFameActivity ──
    on("content/celebrity/hall") { c ->
        val u = c.me
        val shown = shownCharacterGender(c, c.body.int("gender"))
        val name = c.body.str("aiName").orEmpty().trim()
        val unlocked = c.state.oldChat.unlockedCelebrities[u.id].orEmpty()
        val characters = c.state.catalog.characters.associateBy { it.id }
        val listed = oldChatCatalog.celebrities
            .mapNotNull { celebrity -> characters[celebrity.aiId]?.let { celebrity to it } }
            .filter { (_, ai) -> shown == null || ai.gender == shown }
            .filter { (_, ai) -> name.isEmpty() || name in ai.aiName }
        val records = page(c, listed)
            .map { (celebrity, ai) ->
                mapOf(
                    "id" to ai.id, "aiName" to ai.aiName, "avatar" to ai.avatar,
                    "introduction" to (celebrity.introduction ?: ai.introduction),
                    "unlocked" to (ai.id in unlocked), "adsNum" to 0
                )
            }
        mapOf("records" to records)
    }
    on("content/aiAdUnlockDetail/add") { c ->
        if (c.body.str("type") != "unlockCelebrity") {
            return@on earlierUnlockDetail?.invoke(c) ?: throw ApiError(404, "解锁类型不存在")
        }
        val u = c.me
        val aiId = c.body.str("aiAdConfigId")?.toDoubleOrNull()?.toLong()
        if (oldChatCatalog.celebrities.none { it.aiId == aiId }) throw ApiError(404, "名人不存在")
        if (c.rewardAdsWatched(c.body.str("groupId")) < CELEBRITY_UNLOCK_ADS) throw ApiError(603, "广告未看完")
        c.state.oldChat.unlockedCelebrities.getOrPut(u.id) { mutableSetOf() }.add(aiId!!)
        true
    }

    // ── Membership by videos: OpenVipDialog in ChatActivity ──
    on("content/aiVip/gradeList") { c ->
        val u = c.me
        mapOf(
            "grades" to oldChatCatalog.vipGrades.map {
                mapOf(
                    "memberType" to it.memberType, "name" to it.name, "videoCount" to it.videoCount,
                    "useVideoCount" to (c.state.oldChat.vipVideos[u.id to it.memberType] ?: 0).coerceAtMost(it.videoCount)
                )
            },
            "downloadUrl" to oldChatCatalog.vipDownloadUrl
        )
    }
    on("member/addCount") { c ->
        val type = c.body.str("memberType")
        if (oldChatCatalog.vipGrades.none { it.memberType == type }) {
            return@on earlierAddCount?.invoke(c) ?: true
        }
        val key = c.me.id to type!!
        c.state.oldChat.vipVideos[key] = (c.state.oldChat.vipVideos[key] ?: 0) + 1
        true
    }
    on("content/aiVip/add") { c ->
        val u = c.me
        val grade = oldChatCatalog.vipGrades.firstOrNull { it.memberType == c.body.str("memberType") }
            ?: throw ApiError(404, "会员类型不存在")
        val key = u.id to grade.memberType
        if ((c.state.oldChat.vipVideos[key] ?: 0) < grade.videoCount) throw ApiError(603, "视频未看够")
        c.state.oldChat.vipVideos.remove(key)
        u.vip = true
        true
    }

    // ── The name a character calls the user: ChangeAppellationDialog ──
    on("content/aiRanking/exclusiveCallName/save") { c ->
        val u = c.me
        val aiId = c.body.str("aiAdConfigId")?.toDoubleOrNull()?.toLong()
        c.character(aiId)
        val name = c.body.str("exclusiveCallName")?.trim().orEmpty()
        if (name.isEmpty()) throw ApiError(400, "专属称呼不能为空")
        if (name.length > 10) throw ApiError(400, "专属称呼最多10个字")
        c.state.oldChat.callNames[u.id to aiId!!] = name
        true
    }
}
