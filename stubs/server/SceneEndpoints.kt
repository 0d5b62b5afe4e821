/*
 * Stand-in for the app's backend server: scene chats (two- and three-character scenes), the
 * user's own multi-character scenes and their group chat, and plot stories with their story chat.
 * The LLM stand-in composes each reply from the character that answers (of the catalogue, or the
 * user's own custom role) and the user's words; ai/chat/completions streams it as server-sent
 * events, the form TwoChatViewModel and ThereChatViewModel read.
 */
package server

import com.google.gson.Gson
import com.google.gson.JsonObject

/** A catalogue story: its slots are the roles a user casts with characters or with the user */
data class Story(
    val id: Long = 0,
    val storyName: String = "",
    val coverUrl: String? = null,
    val description: String? = null,
    val roles: List<StoryRole> = emptyList()
)

data class StoryRole(val roleId: Long = 0, val roleName: String = "")

/** One turn of a chat: the user's words, or a character's reply */
class ChatLine(val id: String, val aiId: Long?, val content: String)

/** A scene chat joined through content/aiChat/add; a record is one question and its answers */
class SceneChat(val id: String, val userId: Long, val sceneId: String, val aiIds: List<Long>, var remainTimes: Int) {
    val records = mutableListOf<SceneRecord>()
}

class SceneRecord(val id: String, val userQuestion: String, var aiAnswer: String)

/** A group chat (the user's own scene) or a story chat: characters answer the user in turn */
class RoomChat(val roomId: Int, val userId: Long, val aiIds: List<Long>) {
    var sceneId: Int = 0
    var sceneDescription: String? = null
    var storyId: Long = 0
    /** story slot roleId to (actorType, actorAiId) */
    var bindings: List<Triple<Long, String, Long>> = emptyList()
    val lines = mutableListOf<ChatLine>()
}

class SceneState {
    val sceneChats = mutableListOf<SceneChat>()
    val rooms = mutableListOf<RoomChat>()
    /** (userId, storyId) to the bindings chosen by story/selectRoles */
    val storySelections = mutableMapOf<Pair<Long, Long>, List<Triple<Long, String, Long>>>()
    var nextId = 1

    fun reset() {
        sceneChats.clear()
        rooms.clear()
        storySelections.clear()
        nextId = 1
    }
}

/** Rounds of a scene chat, and the rounds a watched "continue" ad adds */
const val SCENE_ROUNDS = 30
const val SCENE_AD_ROUNDS = 10

/** Words the scene chats block (602) */
val BLOCKED_WORDS = listOf("赌博", "毒品", "诈骗")

private val gson = Gson()

/**
 * The LLM stand-in: a reply in the character's voice that takes up the user's words, built from
 * the character's name, its introduction and what was said. The rooms' screens name the speaker
 * beside the reply; the three-person scene reads it from a 【name】 prefix (ai/chat/completions).
 */
fun composeReply(ai: AiCharacter, words: String, scene: String?): String {
    val said = words.trim().ifEmpty { "……" }
    val trait = ai.introduction.orEmpty().split('，', '。', ',').firstOrNull { it.isNotBlank() }?.trim()
    val place = scene?.takeIf { it.isNotBlank() }?.let { "在$it，" }.orEmpty()
    return buildString {
        append(place)
        append("你说「").append(said).append("」")
        if (trait != null) append("，我这个").append(trait).append("的人")
        append("也想听你多讲讲。")
    }
}

/** A reply as server-sent events: a few characters per event, then the finished record and [DONE] */
fun streamReply(reply: String, recordId: String, chatId: String): RawReply {
    val text = StringBuilder()
    reply.chunked(6).forEach { piece ->
        text.append("data: ").append(gson.toJson(mapOf("content" to piece))).append("\n\n")
    }
    val done = mapOf("done" to true, "content" to reply, "recordId" to recordId, "chatId" to chatId)
    text.append("data: ").append(gson.toJson(done)).append("\n\n")
    text.append("data: [DONE]\n\n")
    return RawReply("text/event-stream; charset=utf-8", text.toString().toByteArray(Charsets.UTF_8))
}

/** The catalogue character of this id, or the user's own custom role as one; null for neither */
fun Call.characterOrNull(id: Long?): AiCharacter? =
    state.catalog.characters.firstOrNull { it.id == id }
        ?: state.role.customRoles.firstOrNull { it.id == id && it.ownerId == user?.id }?.let {
            AiCharacter(it.id, it.aiName, it.gender, it.avatar, it.introduction, it.prompt, it.openingRemarks)
        }

/** The character of this id (characterOrNull), or 404 */
fun Call.character(id: Long?): AiCharacter = characterOrNull(id) ?: throw ApiError(404, "角色不存在")

private fun Call.unlocked(operationId: String?, code: String): Boolean =
    state.unlockOperations.any { it.id == operationId && it.userId == me.id && it.businessCode == code && it.unlocked }

private fun Call.room(): RoomChat {
    val id = body.str("roomId")?.toIntOrNull()
    return state.scene.rooms.firstOrNull { it.roomId == id && it.userId == me.id } ?: throw ApiError(404, "聊天室不存在")
}

private fun roomLine(c: Call, line: ChatLine): Map<String, Any?> {
    val ai = line.aiId?.let { c.characterOrNull(it) }
    return mapOf(
        "id" to line.id, "role" to (if (ai == null) "user" else "assistant"), "roleId" to line.aiId,
        "roleName" to (ai?.aiName ?: c.me.nickname), "avatar" to ai?.avatar, "content" to line.content
    )
}

/** The user's words go in, then each character of the room (or only the target) answers in turn */
private fun sendToRoom(c: Call, room: RoomChat, scene: String?): Map<String, Any?> {
    val content = c.body.str("content")?.trim().orEmpty()
    if (content.isEmpty()) throw ApiError(400, "消息不能为空")
    if (BLOCKED_WORDS.any { it in content }) throw ApiError(602, "消息包含敏感词")
    val target = c.body.str("targetRoleId")?.toDoubleOrNull()?.toLong()
    val speakers = if (target != null && target in room.aiIds) listOf(target) else room.aiIds
    room.lines += ChatLine("m${c.state.scene.nextId++}", null, content)
    val replies = speakers.map { id ->
        ChatLine("m${c.state.scene.nextId++}", id, composeReply(c.character(id), content, scene)).also { room.lines += it }
    }
    return mapOf("replies" to replies.map { roomLine(c, it) })
}

private fun history(c: Call, room: RoomChat): List<Map<String, Any?>> {
    val limit = c.body.int("limit") ?: 20
    return room.lines.takeLast(limit.coerceAtLeast(0)).map { roomLine(c, it) }
}

fun Routes.sceneChatApi() {
    // ── Scene chats: TwoChatActivity / ThereChatActivity ──
    on("content/aiChat/add") { c ->
        val u = c.me
        val sceneId = c.body.str("sceneId").orEmpty()
        val aiIds = c.body.str("aiId").orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }
        if (aiIds.isEmpty()) throw ApiError(404, "场景没有角色")
        aiIds.forEach { c.character(it) }
        val chat = c.state.scene.sceneChats.firstOrNull { it.userId == u.id && it.sceneId == sceneId && it.aiIds == aiIds }
            ?: SceneChat("sc${c.state.scene.nextId++}", u.id, sceneId, aiIds, SCENE_ROUNDS).also { c.state.scene.sceneChats += it }
        mapOf("id" to chat.id, "recordId" to chat.records.lastOrNull()?.id)
    }
    on("content/aiChat/detail") { c ->
        val chat = c.state.scene.sceneChats.firstOrNull { it.id == c.body.str("chatId") && it.userId == c.me.id }
            ?: throw ApiError(404, "聊天不存在")
        mapOf("remainTimes" to chat.remainTimes)
    }
    on("aiChatConsumptionRecord/getAiHistoryInfo") { c ->
        val chat = c.state.scene.sceneChats.firstOrNull { it.id == c.body.str("aiAdConfigId") && it.userId == c.me.id }
        // Newest first, as the app walks them reversed
        val records = page(c, chat?.records.orEmpty().reversed(), 20)
        mapOf("records" to records.map { mapOf("id" to it.id, "userQuestion" to it.userQuestion, "aiAnswer" to it.aiAnswer) })
    }
    on("ai/chat/completions") { c ->
        val u = c.me
        val chat = c.state.scene.sceneChats.firstOrNull { it.id == c.body.str("chatId") && it.userId == u.id }
            ?: throw ApiError(404, "聊天不存在")
        val ai = c.character(c.body.str("aiAdConfigId")?.toLongOrNull() ?: throw ApiError(404, "角色不存在"))
        val messages = c.body.getAsJsonArray("messages")?.map { it.asJsonObject }.orEmpty()
        val last = messages.lastOrNull { it.str("role") == "user" }?.str("content")?.trim()
            ?: throw ApiError(400, "消息不能为空")
        // "继续P<n>" asks the other character of a three-person scene to answer the same question
        val continued = Regex("^继续P\\d$").matches(last)
        val words = if (continued) {
            messages.lastOrNull { it.str("role") == "user" && !Regex("^继续P\\d$").matches(it.str("content").orEmpty().trim()) }
                ?.str("content").orEmpty()
        } else last
        val said = if (chat.aiIds.size > 1) words.replace(Regex("P\\d$"), "") else words
        if (!continued) {
            if (chat.remainTimes <= 0) throw ApiError(601, "回复次数不足")
            if (BLOCKED_WORDS.any { it in said }) throw ApiError(602, "消息包含敏感词")
        }
        val scene = c.state.catalog.scenes.firstOrNull { it.id.toString() == chat.sceneId }?.description
        // Only the three-person scene reads the speaker from the reply
        val reply = composeReply(ai, said, scene).let { if (chat.aiIds.size > 1) "【${ai.aiName}】$it" else it }
        val record = c.state.scene.sceneChats.let {
            val open = chat.records.firstOrNull { r -> continued && r.id == c.body.str("recordId") } ?: chat.records.lastOrNull()?.takeIf { continued }
            if (open != null) {
                open.aiAnswer = open.aiAnswer + "------------分割线--------------" + reply
                open
            } else {
                chat.remainTimes--
                SceneRecord("r${c.state.scene.nextId++}", said, reply).also { r -> chat.records += r }
            }
        }
        streamReply(reply, record.id, chat.id)
    }
    // ── The user's own scene and its group chat: CreateSceneActivity / GroupChatActivity ──
    on("v5/multiScene/create") { c ->
        val u = c.me
        if (!c.unlocked(c.body.str("operationId"), "AI_V5_MULTI_SCENE_CREATE")) throw ApiError(603, "请先解锁")
        val description = c.body.str("sceneDescription")?.trim().orEmpty()
        if (description.isEmpty()) throw ApiError(400, "请输入场景描述")
        val aiIds = c.body.longs("aiIds").distinct()
        if (aiIds.size < 2) throw ApiError(400, "至少选择2个角色")
        aiIds.forEach { c.character(it) }
        val room = RoomChat(c.state.scene.nextId++, u.id, aiIds)
        room.sceneId = c.state.scene.nextId++
        room.sceneDescription = description
        c.state.scene.rooms += room
        mapOf("sceneId" to room.sceneId, "roomId" to room.roomId)
    }
    on("content/multiChat/room") { c ->
        val room = c.room()
        if (room.sceneId == 0) throw ApiError(404, "聊天室不存在")
        val ais = room.aiIds.map { c.character(it) }
        mapOf(
            "roomId" to room.roomId, "sceneId" to room.sceneId,
            "sceneName" to ais.joinToString("、") { it.aiName }, "sceneBg" to ais.first().avatar,
            "sceneDescription" to room.sceneDescription, "characterList" to ais.map { mapOf("avatar" to it.avatar) }
        )
    }
    on("content/multiChat/history") { c -> history(c, c.room()) }
    on("content/multiChat/send") { c -> val room = c.room(); sendToRoom(c, room, room.sceneDescription) }

    // ── Plot stories: CreatePlotChatActivity / PlotChatActivity ──
    fun Call.story(): Story {
        val id = body.str("storyId")?.toDoubleOrNull()?.toLong()
        return state.catalog.stories.firstOrNull { it.id == id } ?: throw ApiError(404, "剧情不存在")
    }
    on("content/story/detail") { c ->
        val story = c.story()
        val unlocked = c.state.unlockOperations.any {
            it.userId == c.me.id && it.businessCode == "AI_V5_SQUARE_STORY" && it.resourceId == story.id.toString() && it.unlocked
        }
        mapOf(
            "storyName" to story.storyName, "coverUrl" to story.coverUrl, "description" to story.description,
            "unlocked" to unlocked,
            "roleList" to story.roles.map { mapOf("roleId" to it.roleId, "actorDisplayName" to null) }
        )
    }
    on("v5/content/story/selectRoles") { c ->
        val story = c.story()
        // The harem dungeon plays a story under its own unlock point
        val point = if (c.body.str("selectSource") == "HAREM_DUNGEON") "HAREM_DUNGEON_UNLOCK" else "AI_V5_SQUARE_STORY"
        if (!c.unlocked(c.body.str("operationId"), point)) throw ApiError(603, "请先解锁")
        val bindings = c.body.getAsJsonArray("bindings")?.map { it.asJsonObject }.orEmpty().map { b: JsonObject ->
            val roleId = b.str("roleId")?.toDoubleOrNull()?.toLong() ?: 0
            if (story.roles.none { it.roleId == roleId }) throw ApiError(400, "角色不属于该剧情")
            Triple(roleId, b.str("actorType").orEmpty(), b.str("actorAiId")?.toDoubleOrNull()?.toLong() ?: 0)
        }
        if (bindings.size < 2) throw ApiError(400, "至少选择2个角色")
        if (bindings.count { it.second == "USER" } != 1) throw ApiError(400, "需要用户自己扮演一个角色")
        bindings.filter { it.second != "USER" }.forEach { c.character(it.third) }
        if (bindings.map { it.first }.distinct().size != bindings.size) throw ApiError(400, "角色重复")
        c.state.scene.storySelections[c.me.id to story.id] = bindings
        true
    }
    on("content/story/enter") { c ->
        val u = c.me
        val story = c.story()
        val bindings = c.state.scene.storySelections[u.id to story.id] ?: throw ApiError(400, "请先选择角色")
        val aiIds = bindings.filter { it.second != "USER" }.map { it.third }
        val room = c.state.scene.rooms.firstOrNull { it.userId == u.id && it.storyId == story.id && it.bindings == bindings }
            ?: RoomChat(c.state.scene.nextId++, u.id, aiIds).also {
                it.storyId = story.id
                it.bindings = bindings
                c.state.scene.rooms += it
            }
        mapOf("roomId" to room.roomId)
    }
    on("content/storyChat/room") { c ->
        val room = c.room()
        val story = c.state.catalog.stories.firstOrNull { it.id == room.storyId } ?: throw ApiError(404, "聊天室不存在")
        mapOf(
            "roomId" to room.roomId, "storyId" to story.id, "storyName" to story.storyName,
            "coverUrl" to story.coverUrl, "description" to story.description,
            "roleList" to room.bindings.map { (roleId, type, aiId) ->
                val ai = c.characterOrNull(aiId).takeIf { type != "USER" }
                mapOf(
                    "roleId" to roleId, "actorType" to type, "actorAiId" to aiId,
                    "actorDisplayName" to (ai?.aiName ?: c.me.nickname), "avatarUrl" to ai?.avatar
                )
            }
        )
    }
    on("content/storyChat/history") { c -> history(c, c.room().also { if (it.storyId == 0L) throw ApiError(404, "聊天室不存在") }) }
    on("content/storyChat/send") { c ->
        val room = c.room()
        val story = c.state.catalog.stories.firstOrNull { it.id == room.storyId } ?: throw ApiError(404, "聊天室不存在")
        sendToRoom(c, room, story.description)
    }
}

/**
 * A watched "continue" ad of a scene chat (content/aiAdUnlockDetail/add with the characters'
 * ids "a,b"): adds SCENE_AD_ROUNDS; null when the user has no scene chat with these characters.
 */
fun Call.sceneAdUnlock(aiIds: String, groupId: String): Boolean? {
    val ids = aiIds.split(',').mapNotNull { it.trim().toLongOrNull() }
    val chat = state.scene.sceneChats.lastOrNull { it.userId == me.id && it.aiIds == ids } ?: return null
    if (rewardAdsWatched(groupId) < 1) throw ApiError(603, "广告未看完")
    chat.remainTimes += SCENE_AD_ROUNDS
    return true
}
