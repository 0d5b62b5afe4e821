/*
 * Stand-in for the app's backend server: the one-to-one chat endpoints (ChatApiService, and the
 * SquareApiService voice and custom-role calls the chat screens make). Each user's chat state
 * (messages per role, intimacy, settings, modes, bubbles, clothes, harem) lives in a ChatStore
 * kept beside the User, so ServerState.reset() forgets it with the users.
 *
 * The LLM stand-in composes every reply from the character (name, personality and likes read from
 * its catalogue prompt) and the user's words; the TTS stand-in answers a small WAV whose tones and
 * length come from the text, served from this server's own address (ai/chat/tts/audio/{name}).
 */
package server

import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin

/** Rules of the chat stand-in; tests may change them */
class ChatConfig {
    /** Messages per role before 601 asks for an ad */
    var freeTurnsPerRole = 50
    /** Turns one ad adds (content/aiAdUnlockDetail/add) */
    var turnsPerAd = 5
    /** Messages per day over all roles before 607, for users without VIP */
    var dailyLimit = 200
    /** Roles the user must unlock before chatting (606) */
    val lockedRoles = mutableSetOf<String>()
    /** Coins one message costs in mode 3 */
    var loveModeCoinCost = 10L
    /** Words that make a message bounce with 602 */
    val bannedWords = mutableListOf("赌博", "毒品")
    /** Roles a harem holds before it must be expanded */
    var haremCapacity = 3
}

/** One exchange: the user's words (or a transfer) and the character's answer */
class ChatRecord(
    val id: Long,
    val roleId: String,
    val userQuestion: String,
    var aiAnswer: String,
    val date: LocalDate,
    var imageUrl: String? = null,
    val messageType: Int? = null,
    val transferAmount: Double? = null,
    val transferRemark: String? = null,
    val transferReceiveStatus: Int? = null
)

/**
 * A chat bubble cosmetic whose priceType decides how it is had: "FREE" is usable by everyone,
 * "COIN" can be bought for priceCoin, and "MEMBER" is usable while VIP but cannot be bought.
 */
class Bubble(val code: String, val name: String, val priceType: String, val priceCoin: Long)

/**
 * All the chat state of one user, keyed by role id as a string, which is the catalogue id in
 * decimal, e.g. "7".
 */
class ChatStore {
    /**
     * Holds the records of every role in one list, in the order they were added. Ids come from
     * nextRecordId, so a later record has a higher id. A record with an empty userQuestion is an
     * opening line and never counts as a turn.
     */
    val records = mutableListOf<ChatRecord>()
    val intimacy = HashMap<String, Int>()
    /**
     * Extra turns per role bought with ads; checkSend adds them to freeTurnsPerRole.
     */
    val turnsBought = HashMap<String, Int>()
    /**
     * Ad group ids already rewarded, prefixed "boost:" or "turns:". One group id can therefore pay
     * once for an intimacy boost and once for chat turns.
     */
    val usedAdGroups = HashSet<String>()
    /** Companion rewards claimed per role today */
    val companionClaimed = HashMap<String, Int>()
    /**
     * A role missing here is in mode 1.
     */
    val chatMode = HashMap<String, Int>()
    /**
     * modeData and mode/save treat mode 1 as unlocked whether or not it is stored here.
     */
    val unlockedModes = HashMap<String, MutableSet<Int>>()
    val voiceType = HashMap<String, String>()
    val musicEnabled = HashMap<String, Boolean>()
    /** Persona per role: description to preference */
    val persona = HashMap<String, Pair<String, String>>()
    /**
     * The default bubble is owned from the start.
     */
    val ownedBubbles = mutableSetOf("BUBBLE_DEFAULT")
    var globalBubble = "BUBBLE_DEFAULT"
    /**
     * A per-role bubble overrides globalBubble. A GLOBAL equip clears every entry.
     */
    val roleBubble = HashMap<String, String>()
    /**
     * Maps a role id to the chosen album picture, kept in its {server} form.
     */
    val dress = HashMap<String, String>()
    /**
     * Role ids in join order. There is room for haremCapacity + haremExtra of them.
     */
    val harem = mutableListOf<String>()
    var haremExtra = 0
    /** Ids of the user's own (custom) roles */
    val customRoles = mutableListOf<String>()
    /** Audio this user's TTS made, by file name */
    val audio = HashMap<String, ByteArray>()

    /**
     * Filters into a new list, so removing from the result leaves records untouched; deleting goes
     * through records.removeAll.
     */
    fun of(roleId: String) = records.filter { it.roleId == roleId }
}

/**
 * Keys are weak, so an entry goes once its User or ServerState can no longer be reached.
 * WeakHashMap is not thread-safe, so each access locks the map.
 */
private val chatStores = WeakHashMap<User, ChatStore>()
private val chatConfigs = WeakHashMap<ServerState, ChatConfig>()

/**
 * Creates the store on first access and returns the same one for the same User after that.
 */
val User.chat: ChatStore get() = synchronized(chatStores) { chatStores.getOrPut(this) { ChatStore() } }

/** The chat rules of this server, back to their defaults on ServerState.reset() */
val ServerState.chatConfig: ChatConfig get() = synchronized(chatConfigs) { chatConfigs.getOrPut(this) { ChatConfig() } }

/**
 * Drops this server's config, so the next chatConfig access creates one with the defaults.
 */
fun ServerState.resetChat() {
    synchronized(chatConfigs) { chatConfigs.remove(this) }
}

/** Ids of the one-to-one chat's records, for both chat screens that add to its store */
var nextRecordId = 1L

/**
 * These keys are the only modes that mode/unlock accepts. settings and modeData look up the mode
 * names here.
 */
private val MODE_NAMES = mapOf(1 to "普通模式", 2 to "无限制模式", 3 to "爱意模式")

/**
 * Each triple is code, display name and short description. The code is what voiceType holds and
 * what settings/update and playDemo check.
 */
private val SPEAKERS = listOf(
    Triple("female_soft", "温柔女声", "轻声细语"),
    Triple("female_lively", "元气少女", "活泼明亮"),
    Triple("male_deep", "低沉男声", "沉稳可靠"),
    Triple("male_sunny", "阳光少年", "清爽开朗")
)

/**
 * The fixed bubble catalogue: v5/chat-bubble/list serves it, and purchase and equip find bubbles
 * in it by code.
 */
private val BUBBLES = listOf(
    Bubble("BUBBLE_DEFAULT", "默认气泡", "FREE", 0),
    Bubble("BUBBLE_PINK", "粉色心动", "COIN", 30),
    Bubble("BUBBLE_STAR", "星河漫游", "COIN", 60),
    Bubble("BUBBLE_GOLD", "鎏金会员", "MEMBER", 0)
)

/**
 * Gift and punishment names. v5/gift/config numbers them from 1, 101 and 201.
 */
private val GIFTS = listOf("玫瑰花", "小蛋糕", "星星灯", "钻戒")
private val PUNISH_M = listOf("俯卧撑", "真心话", "唱首歌")
private val PUNISH_F = listOf("撒娇", "真心话", "跳支舞")

/**
 * Trims the id and parses it as a Long. A blank or non-numeric id passes null on to the Long
 * overload.
 */
private fun Call.character(id: String?): AiCharacter = character(id?.trim()?.toLongOrNull())

/** The likes and personality a catalogue prompt names, e.g. "性格温柔细腻" and "喜欢古诗词和下雨天" */
private fun trait(prompt: String?, key: String): String? =
    prompt?.split('，', '。', ',', '.')?.firstOrNull { key in it }?.substringAfter(key)?.trim()?.takeIf { it.isNotEmpty() }

/**
 * The LLM stand-in: a reply built from the character and the words. It names the character,
 * answers the words (quoted back, a question gets an answer), speaks in the character's
 * personality and brings up what the character likes.
 */
fun composeReply(ch: AiCharacter, words: String, turn: Int, mode: Int, persona: String?): String {
    // Both traits come from the catalogue prompt. A prompt without the key word leaves a trait
    // null, and its sentence is left out.
    val personality = trait(ch.prompt, "性格")
    val likes = trait(ch.prompt, "喜欢")
    val w = words.trim()
    // The question test comes first and wins. "你好吗" contains 吗, so it gets the question answer,
    // while "你好" alone gets the greeting.
    val answer = when {
        w.endsWith("？") || w.endsWith("?") || "吗" in w || "什么" in w ->
            "你问「$w」，我想了想，答案是：只要是和你有关的事，我都会认真对待"
        "你好" in w || "在吗" in w || "hi" in w.lowercase() -> "我在呢，听到你说「$w」就很开心"
        "累" in w || "难过" in w || "不开心" in w -> "你说「$w」，我有点心疼，先好好休息一下好吗"
        else -> "你说「$w」，我都记下了"
    }
    return buildString {
        append("我是${ch.aiName}。")
        if (personality != null) append("（$personality 地看着你）")
        append(answer)
        append("。")
        // turn is the role's record count before this reply, opening line included. Its parity
        // picks between the two likes sentences: turns 0 and 2 use the first, turn 1 the second.
        if (likes != null) append(if (turn % 2 == 0) "对了，我最近还是很喜欢$likes。" else "下次想和你聊聊$likes。")
        // persona is the description half of the saved persona mask.
        if (persona != null) append("我记得你说过，你是$persona。")
        // Mode 1, and any other value, adds no closing line.
        when (mode) {
            2 -> append("今天我们什么都可以聊。")
            3 -> append("和你说话的时候，心跳都快了一点❤")
        }
    }
}

/** A mono 8 kHz 8-bit WAV: one tone of toneMs per character, its pitch from the character's code */
fun toneWav(text: String, toneMs: Int = 90): ByteArray {
    // 8000 samples per second at one byte each, so a 90 ms tone takes 720 bytes.
    val rate = 8000
    // Empty text still makes one tone. At most 60 characters are voiced, which caps the data at 60
    // × 720 = 43 200 bytes at the default tone length.
    val chars = text.ifEmpty { " " }.take(60)
    val pcm = ByteArrayOutputStream()
    for (c in chars) {
        // c.code % 660 keeps the pitch between 220 and 879 Hz. For example, 'A' (65) sounds at 285
        // Hz, and characters whose codes differ by a multiple of 660 share a pitch.
        val freq = 220 + (c.code % 660)
        val samples = rate * toneMs / 1000
        for (i in 0 until samples) {
            // A half-scale sine that fades linearly to zero over each tone, so v stays within
            // -0.5..0.5.
            val v = sin(2 * PI * freq * i / rate) * 0.5 * (1 - i.toDouble() / samples)
            // 8-bit WAV samples are unsigned, with silence at 128, so v maps to about 64..191;
            // coerceIn keeps the value in byte range.
            pcm.write((128 + v * 127).toInt().coerceIn(0, 255))
        }
    }
    val data = pcm.toByteArray()
    val out = ByteArrayOutputStream()
    // WAV header fields are little-endian, lowest byte first.
    fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
    fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
    // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data. One
    // character at the default length gives 756 here and a 764-byte file.
    out.write("RIFF".toByteArray()); int(36 + data.size); out.write("WAVE".toByteArray())
    // The fmt chunk: 16 bytes long, format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000 (rate × 1
    // byte), block align 1, 8 bits per sample.
    out.write("fmt ".toByteArray()); int(16); short(1); short(1); int(rate); int(rate); short(1); short(8)
    out.write("data".toByteArray()); int(data.size); out.write(data)
    return out.toByteArray()
}

/** Stores the WAV made from [text] and answers its address */
private fun Call.audioUrl(name: String, text: String): String {
    // Stored in me.chat.audio under name, replacing any earlier WAV with the same name. The
    // returned address keeps the {server} placeholder.
    me.chat.audio[name] = toneWav(text)
    return "{server}ai/chat/tts/audio/$name"
}

/**
 * Gives 0 for a role that never received intimacy.
 */
private fun ChatStore.intimacyOf(roleId: String) = intimacy[roleId] ?: 0

private fun ChatStore.addIntimacy(roleId: String, add: Int): Int {
    val after = intimacyOf(roleId) + add
    intimacy[roleId] = after
    return after
}

/**
 * Companion rewards left for a role: the catalogue's undoneCount minus those claimed, never below
 * 0. For example, undoneCount 3 with 1 claimed gives 2.
 */
private fun Call.undone(roleId: String) =
    (state.catalog.intimacy.undoneCount - (me.chat.companionClaimed[roleId] ?: 0)).coerceAtLeast(0)

/**
 * The default bubble has no pictures, so the result is null. For example, BUBBLE_PINK on the "ai"
 * side gives {server}img/bubble_pink_ai.png.
 */
private fun Call.bubbleUrl(code: String, side: String) =
    if (code == "BUBBLE_DEFAULT") null else "{server}img/${code.lowercase()}_$side.png"

fun Call.album(roleId: String): List<Map<String, Any?>> {
    // Two pictures are open from the start, one more for every 100 intimacy; the others once
    // bought (content/privateAlbum/unlock, RoleEndpoints.kt).
    val open = 2 + me.chat.intimacyOf(roleId) / 100
    // For example, intimacy 250 opens pictures 1 to 4. Pictures 5 and 6 stay locked unless
    // albumUnlocked holds the pair of me.id and "roleId:n". From 400 intimacy on, all six are
    // open.
    return (1..6).map { n ->
        val unlocked = n <= open || (me.id to "$roleId:$n") in state.role.albumUnlocked
        mapOf("id" to n, "imageUrl" to "{server}img/album_${roleId}_$n.png", "unlocked" to unlocked)
    }
}

private fun Call.modeData(roleId: String): Map<String, Any?> {
    val chat = me.chat
    val mode = chat.chatMode[roleId] ?: 1
    // Mode 1 is added to whatever was unlocked, and the list is sorted, so a stored {3} answers
    // [1, 3].
    val unlocked = (chat.unlockedModes[roleId] ?: mutableSetOf()) + 1
    return mapOf("chatMode" to mode, "chatModeName" to MODE_NAMES[mode], "unlockedModes" to unlocked.sorted())
}

private fun Call.settings(roleId: String): Map<String, Any?> {
    val chat = me.chat
    val ch = characterOrNull(roleId.toLongOrNull())
    // An explicitly chosen voice wins. Otherwise gender 0 gets male_deep, and any other gender or
    // a null character gets female_soft.
    val voice = chat.voiceType[roleId] ?: if (ch?.gender == 0) "male_deep" else "female_soft"
    // A role bubble wins over the global one.
    val bubble = chat.roleBubble[roleId] ?: chat.globalBubble
    // Every call also renders and stores a background music WAV from the character's name (or from
    // the role id) through audioUrl. voiceReplyMode and chatModeName both carry the current mode's
    // name.
    return mapOf(
        "voiceType" to voice,
        "voiceTypeName" to SPEAKERS.firstOrNull { it.first == voice }?.second,
        "voiceReplyMode" to MODE_NAMES[chat.chatMode[roleId] ?: 1],
        "chatModeName" to MODE_NAMES[chat.chatMode[roleId] ?: 1],
        "backgroundMusicEnabled" to (chat.musicEnabled[roleId] ?: false),
        "backgroundMusicUrl" to audioUrl("bgm_$roleId.wav", ch?.aiName ?: roleId),
        "longMemoryEnabled" to me.vip,
        "personaMask" to chat.persona[roleId]?.let { (d, p) ->
            mapOf("aiRoleId" to roleId.toIntOrNull(), "description" to d, "preference" to p, "applied" to 1)
        },
        "aiBubbleUrl" to bubbleUrl(bubble, "ai"),
        "userBubbleUrl" to bubbleUrl(bubble, "user")
    )
}

/**
 * id is sent as a string and the rest as stored; an opening line shows an empty userQuestion.
 */
private fun ChatRecord.toMap(): Map<String, Any?> = mapOf(
    "id" to id.toString(),
    "userQuestion" to userQuestion,
    "aiAnswer" to aiAnswer,
    "imageUrl" to imageUrl,
    "messageType" to messageType,
    "transferAmount" to transferAmount,
    "transferRemark" to transferRemark,
    "transferReceiveStatus" to transferReceiveStatus
)

/** Checks a grant from the V5 unlock: the app sends its operationId, never blank */
private fun Call.requireGrant() {
    // Only checks that operationId is present, not what it holds.
    if (body.str("operationId").isNullOrBlank()) throw ApiError(400, "解锁信息无效")
}

/** Chat turns per role, daily limit, locked roles, sensitive words and the mode 3 cost */
private fun Call.checkSend(roleId: String, text: String, transfer: Boolean) {
    // Checks run in this order, and the first failure wins: empty text, banned words, locked role,
    // daily limit, per-role turns, then mode 3. Nothing is changed here; completions deducts the
    // coins afterwards.
    val u = me
    val cfg = state.chatConfig
    if (!transfer && text.isBlank()) throw ApiError(400, "消息不能为空")
    // Banned words match as substrings anywhere in the text.
    if (cfg.bannedWords.any { it in text }) throw ApiError(602, "消息包含敏感内容，请换个说法")
    if (roleId in cfg.lockedRoles) throw ApiError(606, "解锁后即可与TA聊天")
    val today = LocalDate.now()
    // Counts today's user messages over all roles. Opening lines have an empty question and don't
    // count. VIP users skip this limit.
    if (!u.vip && u.chat.records.count { it.date == today && it.userQuestion.isNotEmpty() } >= cfg.dailyLimit) {
        throw ApiError(607, "今日聊天次数已用完")
    }
    val used = u.chat.of(roleId).count { it.userQuestion.isNotEmpty() }
    // For example, with 50 free turns plus 5 bought: once 55 user messages have been sent to this
    // role, the next one gets 601.
    if (used >= cfg.freeTurnsPerRole + (u.chat.turnsBought[roleId] ?: 0)) throw ApiError(601, "对话次数已用完，看视频可继续聊天")
    if ((u.chat.chatMode[roleId] ?: 1) == 3) {
        // VIP status and enough coins are checked for every mode 3 message, not only when the mode
        // is saved.
        if (!u.vip) throw ApiError(603, "爱意模式仅限会员使用")
        if (u.coins < cfg.loveModeCoinCost) throw ApiError(609, "心动币不足")
    }
}

fun Routes.chatApi() {
    // ── Role ─────────────────────────────────────────
    on("content/aiAdConfig/{id}") { c ->
        val ch = c.character(c.pathParams["id"])
        // The catalogue id as a string is the key into every ChatStore map.
        val roleId = ch.id.toString()
        val chat = c.me.chat
        // The earliest record date, opening line included. acquaintanceDays counts that day as day
        // 1, so a first chat today gives 1, and it is 0 when there are no records.
        val first = chat.of(roleId).minOfOrNull { it.date }
        mapOf(
            "id" to ch.id, "aiName" to ch.aiName, "name" to ch.aiName, "avatar" to ch.avatar,
            // A custom role shows the picture its maker chose; catalogue characters a generated one
            "bgImg" to (c.state.role.customRoles.firstOrNull { it.id == ch.id }?.bgImg ?: "{server}img/bg_ai_$roleId.png"),
            "gender" to ch.gender,
            "introduction" to ch.introduction, "prompt" to ch.prompt, "openingRemarks" to ch.openingRemarks,
            "intimacyValue" to chat.intimacyOf(roleId),
            "acquaintanceDays" to (first?.let { LocalDate.now().toEpochDay() - it.toEpochDay() + 1 } ?: 0),
            "albumNum" to 6, "joinedHarem" to (roleId in chat.harem),
            "continueChatPopup" to "看一段视频，和${ch.aiName}继续聊", "adultCertification" to 0
        )
    }
    // Profile entries are added last, so a profile key "age", "introduction" or "personaTags"
    // replaces the value computed before it.
    on("content/aiAdConfig/characterDetail") { c ->
        val ch = c.character(c.body.int("aiId")?.toString())
        mapOf("age" to chineseAge(ch.prompt), "introduction" to ch.introduction, "personaTags" to ch.personaTags) + ch.profile
    }
    on("content/customRole/list") { c -> c.me.chat.customRoles.map { mapOf("id" to it) } }
    // Only roles listed in customRoles can be cleared, and the role check runs before the grant
    // check.
    on("content/customRole/clearMemoryV5/{roleId}") { c ->
        val roleId = c.pathParams["roleId"].orEmpty()
        if (roleId !in c.me.chat.customRoles) throw ApiError(404, "角色不存在")
        c.requireGrant()
        c.me.chat.records.removeAll { it.roleId == roleId }
        "ok"
    }

    // ── Messages ─────────────────────────────────────
    on("ai/chat/single/completions") { c ->
        val u = c.me
        // aiRoleId is read as an int, and a missing one gives a null id.
        val ch = c.character(c.body.int("aiRoleId")?.toString())
        val roleId = ch.id.toString()
        val text = c.body.str("text").orEmpty()
        // contentType 2 marks a transfer, which may carry no text.
        val transfer = c.body.int("contentType") == 2
        // Every check runs before any change, so a refused message costs nothing and leaves no
        // record.
        c.checkSend(roleId, text, transfer)
        val mode = u.chat.chatMode[roleId] ?: 1
        // Mode 3 takes loveModeCoinCost for each message, before the reply is stored.
        if (mode == 3) u.changeCoins(-c.state.chatConfig.loveModeCoinCost, "CHAT_LOVE_MODE", "爱意模式聊天", "AI_CHAT", ch.aiName)
        // The records this role already holds, opening line included; composeReply uses its
        // parity.
        val turn = u.chat.of(roleId).size
        val persona = u.chat.persona[roleId]?.first
        val record = if (transfer) {
            // An amount that is missing or not a number counts as 0.0.
            val amount = c.body.str("transferAmount")?.toDoubleOrNull() ?: 0.0
            val remark = c.body.str("transferRemark")
            // For example, amount "5.2" with remark "奶茶" gives the words "收到你的转账 5.20 元，你说奶茶". The
            // stored question "转账 5.20 元" is not empty, so a transfer counts as a turn.
            val words = "收到你的转账 %.2f 元".format(amount) + (remark?.takeIf { it.isNotBlank() }?.let { "，你说$it" } ?: "")
            ChatRecord(
                nextRecordId++, roleId, "转账 %.2f 元".format(amount), composeReply(ch, words, turn, mode, persona),
                LocalDate.now(), transferAmount = amount, transferRemark = remark, transferReceiveStatus = 1
            )
        } else {
            // The stored question is trimmed; composeReply trims its own copy.
            ChatRecord(nextRecordId++, roleId, text.trim(), composeReply(ch, text, turn, mode, persona), LocalDate.now())
        }
        u.chat.records += record
        // The reply goes back as content, and messageType is always null here.
        mapOf("recordId" to record.id, "content" to record.aiAnswer, "messageType" to null)
    }
    on("ai/chat/single/history") { c ->
        val roleId = c.character(c.body.str("aiAdConfigId")).id.toString()
        val chat = c.me.chat
        // The opening line comes from the request, not from the catalogue.
        val opening = c.body.str("openingRemarks")
        // A chat with no messages starts with the character's opening line.
        if (chat.of(roleId).isEmpty() && !opening.isNullOrBlank()) {
            // The empty userQuestion marks this as an opening line, which never counts against
            // turn limits.
            chat.records += ChatRecord(nextRecordId++, roleId, "", opening, LocalDate.now())
        }
        // Pages count from 1. A pageNo of 0 or less is taken as 1, and so is a pageSize below 1.
        val pageNo = (c.body.int("pageNo") ?: 1).coerceAtLeast(1)
        val pageSize = (c.body.int("pageSize") ?: 20).coerceAtLeast(1)
        val newestFirst = chat.of(roleId).reversed()
        // Newest first: pageNo 2 with pageSize 20 gives the 21st to 40th newest records.
        mapOf("records" to newestFirst.drop((pageNo - 1) * pageSize).take(pageSize).map { it.toMap() })
    }
    on("ai/chat/single/clearMemory") { c ->
        val roleId = c.character(c.body.str("aiRoleId")?.substringBefore('.')).id.toString()
        c.me.chat.records.removeAll { it.roleId == roleId }
        true
    }
    on("aiChatConsumptionRecord/lastMessage/page") { c ->
        val chat = c.me.chat
        val pageNo = (c.body.int("pageNo") ?: 1).coerceAtLeast(1)
        val pageSize = (c.body.int("pageSize") ?: 10).coerceAtLeast(1)
        // One row per role, the most recent chat first.
        val last = chat.records.groupBy { it.roleId }.values.map { it.last() }.sortedByDescending { it.id }
        // Roles that are not among the catalogue's characters drop out before paging, so a page
        // holds only catalogue roles. A row shows the question when the answer is empty.
        val rows = last.mapNotNull { r ->
            val ch = c.state.catalog.characters.firstOrNull { it.id.toString() == r.roleId } ?: return@mapNotNull null
            mapOf(
                "aid" to ch.id, "aiName" to ch.aiName, "avatar" to ch.avatar,
                "content" to r.aiAnswer.ifEmpty { r.userQuestion }, "createTime" to r.date.toString()
            )
        }
        mapOf("records" to rows.drop((pageNo - 1) * pageSize).take(pageSize))
    }
    on("ai/chat/inspireReplies") { c ->
        val ch = c.character(c.body.str("aiAdConfigId"))
        // The last record may be the opening line. With no records the first suggestion is left
        // out, and the greeting always comes last.
        val lastAnswer = c.me.chat.of(ch.id.toString()).lastOrNull()?.aiAnswer
        listOfNotNull(
            lastAnswer?.let { "你刚才说「${it.take(12)}…」，能再多说一点吗？" },
            trait(ch.prompt, "喜欢")?.let { "听说你喜欢$it，给我讲讲吧" },
            "${ch.aiName}，今天过得怎么样？"
        )
    }
    on("ai/chat/tts") { c ->
        val msgId = c.body.str("msgId").orEmpty()
        val content = c.body.str("content").orEmpty()
        if (content.isBlank()) throw ApiError(400, "内容为空")
        // The name combines msgId (or the content's hash when msgId is blank) with the content's
        // unsigned hash. The same msgId and content therefore reuse one name and overwrite its
        // WAV.
        val name = "tts_${msgId.ifBlank { content.hashCode().toString() }}_${content.hashCode().toUInt()}.wav"
        mapOf("fileUrl" to c.audioUrl(name, content))
    }
    on("ai/chat/tts/audio/{name}") { c ->
        val name = c.pathParams["name"].orEmpty()
        // Searches every user's audio, not only the requester's, and the first user holding the
        // name serves it.
        val bytes = c.state.users.firstNotNullOfOrNull { it.chat.audio[name] } ?: throw ApiError(404, "音频不存在")
        RawReply("audio/wav", bytes)
    }
    on("ai/image-generation/create") { c ->
        c.requireGrant()
        // The id may arrive as "12" or "12.0", and both parse to 12. Anything else gives null and
        // the 400 below.
        val recordId = c.body.str("recordId")?.toDoubleOrNull()?.toLong()
        // Only the records in me.chat are searched, across all of its roles.
        val record = c.me.chat.records.firstOrNull { it.id == recordId } ?: throw ApiError(400, "消息不存在")
        record.imageUrl = "{server}img/gen_${record.roleId}_${record.id}.png"
        mapOf("recordId" to record.id, "imageUrl" to record.imageUrl)
    }

    // ── Intimacy ─────────────────────────────────────
    on("content/aiIntimacy/add") { c ->
        val roleId = c.character(c.body.str("aiId")).id.toString()
        val chat = c.me.chat
        // A message adds 1, a reward video 10 and an online-duration claim 5.
        val add = when (c.body.str("type")) {
            "send_message" -> 1
            "reward_video" -> 10
            "online_duration" -> {
                // The claim is counted before the intimacy is added, so the reply's undoneCount
                // already reflects it: 1 left before gives 0 after.
                if (c.undone(roleId) == 0) throw ApiError(400, "今日陪伴奖励已领完")
                chat.companionClaimed[roleId] = (chat.companionClaimed[roleId] ?: 0) + 1
                5
            }
            else -> throw ApiError(400, "未知的亲密度类型")
        }
        // addIntimacy returns the new total.
        mapOf("intimacyAdd" to add, "intimacyAfter" to chat.addIntimacy(roleId, add), "undoneCount" to c.undone(roleId))
    }
    on("content/aiIntimacy/undoneCount") { c ->
        mapOf("undoneCount" to c.undone(c.character(c.body.str("aiId")).id.toString()))
    }
    on("content/aiIntimacy/boostByAd") { c ->
        val roleId = c.character(c.body.str("aiId")).id.toString()
        val group = c.body.str("adGroupId").orEmpty()
        // Each watched ad boosts once.
        if (group.isBlank() || !c.me.chat.usedAdGroups.add("boost:$group")) throw ApiError(400, "该广告奖励已领取")
        mapOf("intimacyAdd" to 10, "currentIntimacy" to c.me.chat.addIntimacy(roleId, 10))
    }
    on("content/aiAdUnlockDetail/add") { c ->
        c.sceneAdUnlock(c.body.str("aiAdConfigId").orEmpty(), c.body.str("groupId").orEmpty())?.let { return@on it }
        val roleId = c.character(c.body.str("aiAdConfigId")).id.toString()
        val group = c.body.str("groupId").orEmpty()
        val chat = c.me.chat
        // fresh is false for a blank group or one already rewarded with turns. For example, with
        // turnsPerAd 5 a fresh group adds 5 turns to the role, and the answer says whether turns
        // were added.
        val fresh = group.isNotBlank() && chat.usedAdGroups.add("turns:$group")
        if (fresh) chat.turnsBought[roleId] = (chat.turnsBought[roleId] ?: 0) + c.state.chatConfig.turnsPerAd
        fresh
    }

    // ── Modes and settings ───────────────────────────
    on("ai/chat/mode/get") { c -> c.modeData(c.character(c.body.int("aiId")?.toString()).id.toString()) }
    on("ai/chat/mode/unlock") { c ->
        val roleId = c.character(c.body.int("aiId")?.toString()).id.toString()
        // A missing chatMode means mode 1.
        val mode = c.body.int("chatMode") ?: 1
        if (mode !in MODE_NAMES) throw ApiError(400, "未知的模式")
        // Anyone can unlock mode 1; modes 2 and 3 need VIP at the time of unlocking.
        if (mode > 1 && !c.me.vip) throw ApiError(603, "开通会员即可解锁该模式")
        c.me.chat.unlockedModes.getOrPut(roleId) { mutableSetOf() } += mode
        c.modeData(roleId)
    }
    on("ai/chat/mode/save") { c ->
        val roleId = c.character(c.body.int("aiId")?.toString()).id.toString()
        val mode = c.body.int("chatMode") ?: 1
        // Mode 1 is always allowed. Any other mode must already be in unlockedModes, so an unknown
        // mode number also gets 603.
        if (mode != 1 && mode !in (c.me.chat.unlockedModes[roleId] ?: emptySet<Int>())) {
            throw ApiError(603, "请先解锁该模式")
        }
        c.me.chat.chatMode[roleId] = mode
        c.modeData(roleId)
    }
    on("ai/chat/settings/get") { c -> c.settings(c.character(c.body.str("aiRoleId")?.substringBefore('.')).id.toString()) }
    on("ai/chat/settings/update") { c ->
        val roleId = c.character(c.body.str("aiRoleId")?.substringBefore('.')).id.toString()
        // A voiceType absent from the body keeps the stored one, and an unknown code fails before
        // anything is stored.
        c.body.str("voiceType")?.let { code ->
            if (SPEAKERS.none { it.first == code }) throw ApiError(400, "音色不存在")
            c.me.chat.voiceType[roleId] = code
        }
        // Music changes only when the key is present, so an update without it keeps the old
        // setting.
        if (c.body.has("backgroundMusicEnabled")) c.me.chat.musicEnabled[roleId] = c.body.bool("backgroundMusicEnabled")
        c.settings(roleId)
    }
    on("content/aiAdConfig/ttsSpeakers") { c ->
        c.requireGrant()
        SPEAKERS.map { (code, name, desc) -> mapOf("code" to code, "speakerName" to name, "subDesc" to desc) }
    }
    on("content/aiAdConfig/ttsSpeaker/playDemo") { c ->
        val code = c.body.str("code")
        val speaker = SPEAKERS.firstOrNull { it.first == code } ?: throw ApiError(400, "音色不存在")
        // The demo WAV is rebuilt under demo_<code>.wav on every call.
        mapOf("demoUrl" to c.audioUrl("demo_$code.wav", "你好，我是${speaker.second}，${speaker.third}"))
    }
    on("ai/persona-mask/save") { c ->
        val roleId = c.character(c.body.str("aiRoleId")?.substringBefore('.')).id.toString()
        val description = c.body.str("description").orEmpty().trim()
        // The description is checked before the grant, so an empty one fails with 400 whatever the
        // operationId.
        if (description.isEmpty()) throw ApiError(400, "请填写人设描述")
        c.requireGrant()
        val preference = c.body.str("preference").orEmpty().trim()
        // Saving again for a role replaces its earlier mask.
        c.me.chat.persona[roleId] = description to preference
        mapOf("aiRoleId" to roleId.toInt(), "description" to description, "preference" to preference, "applied" to 1)
    }

    // ── Bubbles ──────────────────────────────────────
    on("v5/chat-bubble/list") { c ->
        val chat = c.me.chat
        // "7.0" and "7" give the same key, and a missing aiId gives "", which is read like any
        // other role key.
        val roleId = c.body.str("aiId")?.substringBefore('.').orEmpty()
        val using = chat.roleBubble[roleId] ?: chat.globalBubble
        BUBBLES.map { b ->
            val owned = b.code in chat.ownedBubbles
            // usable follows the same rule that equip checks: owned, free, or a member bubble
            // while VIP.
            mapOf(
                "cosmeticCode" to b.code, "name" to b.name, "priceType" to b.priceType, "priceCoin" to b.priceCoin,
                "equipped" to (b.code == using), "owned" to owned,
                "usable" to (owned || b.priceType == "FREE" || (b.priceType == "MEMBER" && c.me.vip)),
                "memberAccessible" to (b.priceType == "MEMBER"),
                "aiBubbleUrl" to c.bubbleUrl(b.code, "ai"), "userBubbleUrl" to c.bubbleUrl(b.code, "user")
            )
        }
    }
    on("v5/chat-bubble/purchase") { c ->
        val u = c.me
        val b = BUBBLES.firstOrNull { it.code == c.body.str("cosmeticCode") } ?: throw ApiError(400, "气泡不存在")
        // Checks run as existence, type, ownership and then coins, so only COIN bubbles that are
        // not yet owned reach the coin check.
        if (b.priceType != "COIN") throw ApiError(400, "该气泡不能购买")
        if (b.code in u.chat.ownedBubbles) throw ApiError(400, "已拥有该气泡")
        if (u.coins < b.priceCoin) throw ApiError(520, "心动币不足")
        // The coins are taken before the bubble is added to ownedBubbles.
        u.changeCoins(-b.priceCoin, "CHAT_BUBBLE", "购买聊天气泡", "COSMETIC", b.name)
        u.chat.ownedBubbles += b.code
        true
    }
    on("v5/chat-bubble/equip") { c ->
        val u = c.me
        val b = BUBBLES.firstOrNull { it.code == c.body.str("cosmeticCode") } ?: throw ApiError(400, "气泡不存在")
        val usable = b.code in u.chat.ownedBubbles || b.priceType == "FREE" || (b.priceType == "MEMBER" && u.vip)
        // A member bubble without VIP gets 603; any other unusable bubble gets 400.
        if (!usable) throw ApiError(if (b.priceType == "MEMBER") 603 else 400, "请先获得该气泡")
        // Any scopeType other than "GLOBAL", a missing one included, sets the bubble for the
        // aiId's role only. GLOBAL clears every role override, so all roles follow it.
        when (c.body.str("scopeType")) {
            "GLOBAL" -> {
                u.chat.globalBubble = b.code
                u.chat.roleBubble.clear()
            }
            else -> u.chat.roleBubble[c.body.str("aiId")?.substringBefore('.').orEmpty()] = b.code
        }
        true
    }

    // ── Clothes, love record, gifts, harem ───────────
    on("content/aiAlbum/privateList") { c -> c.album(c.character(c.body.str("aiId")).id.toString()) }
    on("v5/dress/get") { c ->
        mapOf("dressBgUrl" to c.me.chat.dress[c.character(c.body.str("aiId")).id.toString()])
    }
    on("v5/dress/save") { c ->
        val roleId = c.character(c.body.int("aiId")?.toString()).id.toString()
        c.requireGrant()
        // The app sends the address back with this server's address in place of {server}.
        val url = c.body.str("bgUrl").orEmpty()
        // Matching is by suffix: any bgUrl ending in img/album_7_3.png matches
        // {server}img/album_7_3.png, picture 3 of role 7.
        val picture = c.album(roleId).firstOrNull { url.endsWith((it["imageUrl"] as String).removePrefix("{server}")) }
            ?: throw ApiError(400, "图片不存在")
        // A picture that matched but is still locked fails here.
        if (picture["unlocked"] != true) throw ApiError(400, "该图片尚未解锁")
        // The {server} form is stored, not the address the app sent.
        c.me.chat.dress[roleId] = picture["imageUrl"] as String
        true
    }
    on("v5/loveRecord/generate") { c ->
        val roleId = c.character(c.body.int("aiId")?.toString()).id.toString()
        c.requireGrant()
        val records = c.me.chat.of(roleId)
        // Needs at least one record; an opening line is enough.
        if (records.isEmpty()) throw ApiError(400, "还没有和TA聊过天")
        val start = records.minOf { it.date }
        val talks = records.count { it.userQuestion.isNotEmpty() }
        val intimacy = c.me.chat.intimacyOf(roleId)
        // Base plus 3 per user message plus 1 per 20 intimacy, clamped to 0..100. For example,
        // base 50 with 4 messages and 60 intimacy gives 50 + 12 + 3 = 65.
        fun pct(base: Int) = (base + talks * 3 + intimacy / 20).coerceIn(0, 100)
        // The communication base is 40 plus the total length of the user's messages mod 10, so it
        // lies between 40 and 49.
        mapOf(
            "acquaintanceDays" to (LocalDate.now().toEpochDay() - start.toEpochDay() + 1),
            "startDate" to start.toString(),
            "compatibilityPercentage" to pct(50),
            "emotionalResonancePercentage" to pct(45),
            "communicationCompatibilityPercentage" to pct(40 + records.sumOf { it.userQuestion.length } % 10),
            "valueAlignmentPercentage" to pct(42),
            "futureExpectationPercentage" to pct(38)
        )
    }
    // In each list only the first item has lock false. Ids run 1-4 for gifts and 101-103 and
    // 201-203 for punishments, and they appear in the icon and effect file names.
    on("v5/gift/config") { c ->
        fun list(names: List<String>, from: Int) = names.mapIndexed { i, n ->
            mapOf(
                "id" to from + i, "giftName" to n, "icon" to "{server}img/gift_${from + i}.png",
                "effectUrl" to "{server}img/gift_effect_${from + i}.png", "soundUrl" to null, "lock" to (i > 0)
            )
        }
        c.me
        mapOf("gift" to list(GIFTS, 1), "punishM" to list(PUNISH_M, 101), "punishF" to list(PUNISH_F, 201))
    }
    on("v5/harem/checkJoin") { c ->
        val roleId = c.character(c.body.str("aiId")).id.toString()
        val chat = c.me.chat
        // needExpand turns true once the harem holds capacity plus extra roles, e.g. 3 roles
        // joined with capacity 3 and no expansions.
        mapOf(
            "alreadyJoined" to (roleId in chat.harem),
            "needExpand" to (chat.harem.size >= c.state.chatConfig.haremCapacity + chat.haremExtra)
        )
    }
    on("v5/harem/join") { c ->
        c.requireGrant()
        // The role id is read from the adGroupId field.
        val roleId = c.character(c.body.str("adGroupId")).id.toString()
        val chat = c.me.chat
        if (roleId in chat.harem) throw ApiError(400, "已在后宫中")
        // Checks run as grant, role, duplicate and then room.
        if (chat.harem.size >= c.state.chatConfig.haremCapacity + chat.haremExtra) throw ApiError(400, "宫殿已满，请先扩充")
        chat.harem += roleId
        true
    }
    on("v5/harem/expand") { c ->
        c.requireGrant()
        // Each expand adds one slot.
        c.me.chat.haremExtra++
        true
    }
}

/** "二十二岁" in a prompt gives "22"; null when the prompt names no age */
private fun chineseAge(prompt: String?): String? {
    // Reads only the first run of the numerals 一 to 十 that comes before 岁; an age written with
    // other characters gives null.
    val m = Regex("([一二三四五六七八九十]+)岁").find(prompt ?: return null) ?: return null
    val digits = "一二三四五六七八九"
    val s = m.groupValues[1]
    // Worked cases: "十" is 10, "十五" is 10 + 5 = 15, "二十二" is 2 × 10 + 2 = 22, "二十" is 20, and a
    // single numeral such as "五" is 5.
    val value = when {
        s == "十" -> 10
        s.startsWith("十") -> 10 + digits.indexOf(s[1]) + 1
        "十" in s -> (digits.indexOf(s[0]) + 1) * 10 + (s.substringAfter("十").firstOrNull()?.let { digits.indexOf(it) + 1 } ?: 0)
        else -> digits.indexOf(s[0]) + 1
    }
    return value.toString()
}
