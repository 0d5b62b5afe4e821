/*
 * Stand-in for the app's backend server: the endpoints of the messages, mine, create and ranking
 * screens (the message list, intimacy and its ranking, the character config page and detail, the
 * ranking name, the invite relation, my custom roles, and nickname / avatar edits paid through the
 * V5 unlock), and their state. Intimacy and the chats are the chat side's (User.chat,
 * ChatEndpoints.kt, which also answers content/aiIntimacy/add and content/aiAdConfig/{id}): the
 * message list is the characters a user has chatted with, the ranking sorts users by intimacy.
 */
package server


class MineState {
    /** How many rows a ranking's top list holds */
    var rankingSize = 10
    /** Users with unread moments */
    val momentUnread = mutableSetOf<Long>()
    /** userId to the name shown on the rankings (user/update) */
    val rankNames = mutableMapOf<Long, String>()
    /** (userId, fieldCode) to the edits done so far */
    val profileEdits = mutableMapOf<Pair<Long, String>, Int>()
    /** Unlock operations spent on an edit */
    val spentOperations = mutableSetOf<String>()
    /** (userId, requestId) to the answer given, for replays */
    val profileSubmits = mutableMapOf<Pair<Long, String>, Map<String, Any?>>()

    fun reset() {
        rankingSize = 10
        momentUnread.clear()
        rankNames.clear()
        profileEdits.clear()
        spentOperations.clear()
        profileSubmits.clear()
    }
}

/** The unlock point a paid nickname or avatar edit goes through */
const val PROFILE_EDIT_CODE = "AI_V5_PROFILE_EDIT"
private val PROFILE_FIELDS = setOf("NICKNAME", "AVATAR")
private const val MAX_NICKNAME = 16

/** A user's intimacy with a character, as the chat side keeps it */
fun intimacyOf(user: User, aiId: Long): Int = user.chat.intimacy[aiId.toString()] ?: 0

/** The resource a user's next paid edit of a field unlocks: each paid edit needs its own unlock */
private fun editResource(c: Call, u: User, field: String): String =
    "PROFILE_${field}_${c.state.mine.profileEdits[u.id to field] ?: 0}"

/** The unlocked, unspent operation of this user for the resource, if any */
private fun openUnlock(c: Call, u: User, resource: String): UnlockOperation? =
    c.state.unlockOperations.lastOrNull {
        it.unlocked && it.userId == u.id && it.businessCode == PROFILE_EDIT_CODE && it.resourceId == resource &&
            it.id !in c.state.mine.spentOperations
    }

fun Routes.mineApi() {
    userMineApi()
    profileEditApi()
    contentMineApi()
}

// ── UserApiService ──────────────────────────────────

private fun Routes.userMineApi() {
    on("user/infoDetail") { c ->
        val u = c.me
        mapOf("userId" to u.id.toString(), "userNickname" to c.state.mine.rankNames[u.id])
    }
    on("user/update") { c ->
        val u = c.me
        val name = c.body.str("nickname")?.trim().orEmpty()
        if (name.isEmpty()) throw ApiError(400, "称呼不能为空")
        if (name.length > MAX_NICKNAME) throw ApiError(400, "称呼不能超过${MAX_NICKNAME}个字")
        c.state.mine.rankNames[u.id] = name
        true
    }
    on("user/inviteRelation") { c ->
        val u = c.me
        mapOf("bound" to (u.boundInviteCode != null), "inviterCode" to u.boundInviteCode)
    }
    on("user/myRoleList") { c ->
        val u = c.me
        c.state.role.customRoles.filter { it.ownerId == u.id }.reversed()
            .map { mapOf("id" to it.id, "aiName" to it.aiName, "avatar" to it.avatar) }
    }
}

// ── Nickname and avatar edits ───────────────────────

private fun Routes.profileEditApi() {
    on("v5/profile/edit/options") { c ->
        val u = c.me
        val field = c.body.str("fieldCode")?.takeIf { it in PROFILE_FIELDS } ?: throw ApiError(400, "不支持修改该项")
        val done = c.state.mine.profileEdits[u.id to field] ?: 0
        val resource = editResource(c, u, field)
        val open = openUnlock(c, u, resource)
        mapOf(
            "fieldCode" to field,
            "firstEditFree" to (done == 0),
            "retryRequired" to false,
            "businessCode" to PROFILE_EDIT_CODE,
            "resourceId" to resource,
            "unlock" to mapOf("unlocked" to (open != null), "operationId" to open?.id)
        )
    }
    on("v5/profile/edit/submit") { c ->
        val u = c.me
        val mine = c.state.mine
        val requestId = c.body.str("requestId")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少 requestId")
        mine.profileSubmits[u.id to requestId]?.let { return@on it }
        val field = c.body.str("fieldCode")?.takeIf { it in PROFILE_FIELDS } ?: throw ApiError(400, "不支持修改该项")
        val value = c.body.str("value")?.trim().orEmpty()
        when (field) {
            "NICKNAME" -> {
                if (value.isEmpty()) throw ApiError(400, "昵称不能为空")
                if (value.length > MAX_NICKNAME) throw ApiError(400, "昵称不能超过${MAX_NICKNAME}个字")
            }
            "AVATAR" -> {
                // Only a picture this user uploaded for the avatar
                val file = c.state.data.files[value.substringAfter("/files/", "")]
                if (file == null || file.userId != u.id || file.taskCode != "AVATAR") throw ApiError(400, "头像未上传成功，请重新上传")
            }
        }
        val done = mine.profileEdits[u.id to field] ?: 0
        val free = done == 0
        if (!free) {
            val op = openUnlock(c, u, editResource(c, u, field))
            if (op == null || op.id != c.body.str("operationId")) throw ApiError(601, "请先解锁后再修改")
            mine.spentOperations += op.id
        }
        if (field == "NICKNAME") u.nickname = value else u.avatarUrl = value
        mine.profileEdits[u.id to field] = done + 1
        val answer = mapOf("status" to "SUCCEEDED", "firstFree" to free, "fieldCode" to field, "value" to value)
        mine.profileSubmits[u.id to requestId] = answer
        answer
    }
}

// ── ContentApiService / ChatApiService ──────────────

private fun Routes.contentMineApi() {
    on("content/message/list") { c ->
        val u = c.me
        val characters = c.state.catalog.characters.associateBy { it.id.toString() }
        // One row per character, the latest exchange first
        val chats = u.chat.records.filter { it.roleId in characters }.groupBy { it.roleId }.values
            .map { it.maxBy { r -> r.id } }.sortedByDescending { it.id }
        val records = page(c, chats).map { last ->
            val ai = characters.getValue(last.roleId)
            mapOf(
                "aiId" to ai.id, "aiName" to ai.aiName, "avatar" to ai.avatar,
                "lastMessage" to last.aiAnswer.ifEmpty { last.userQuestion },
                "lastTime" to last.date.toString(), "intimacyValue" to intimacyOf(u, ai.id)
            )
        }
        mapOf("hasMomentUnread" to (u.id in c.state.mine.momentUnread), "records" to records, "total" to chats.size)
    }
    on("content/aiRanking/ranking") { c ->
        val u = c.me
        val mine = c.state.mine
        val ai = c.character(c.body.str("aiId")?.toDoubleOrNull()?.toLong())
        // Highest first; equal values keep the order users joined in
        val board = c.state.users
            .map { it to intimacyOf(it, ai.id) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
        val top = board.take(mine.rankingSize)
        val myRank = top.indexOfFirst { it.first === u } + 1
        mapOf(
            "myRankNo" to myRank.toString(),
            "myIntimacyValue" to intimacyOf(u, ai.id).toString(),
            "topList" to top.mapIndexed { i, (user, value) ->
                mapOf(
                    "rankNo" to i + 1, "userId" to user.id.toString(), "userNickname" to mine.rankNames[user.id],
                    "avatarUrl" to user.avatarUrl, "intimacyValue" to value
                )
            }
        )
    }
}
