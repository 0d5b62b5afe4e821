/*
 * Stand-in for the app's backend server: the role center (RoleApiService: character profile,
 * private album, identity) and the custom roles of SquareApiService (createV5, list, detailV5,
 * updateV5, deleteV5; list and clearMemoryV5 are in ChatEndpoints.kt) and moments (MomentApiService). Album photos and identity unlocks belong to the user;
 * paid actions carry the operationId of an unlocked v5 operation on the matching point and
 * resource (UnlockEndpoints.kt); the album itself and the profile are ChatEndpoints.kt's, identity unlocks the ad group of the reward ads watched.
 */
package server

/** A role a user made (content/customRole/createV5); ids follow the catalogue's as numbers */
class CustomRole(
    val id: Long,
    val ownerId: Long,
    var aiName: String,
    var gender: Int,
    var avatar: String?,
    var bgImg: String?,
    var introduction: String?,
    var prompt: String?,
    var openingRemarks: String?,
    var voiceType: String?
) {
}

/** What one user set for one character in the identity page */
class Identity(var exclusiveName: String?) {
    var bgPersona: String? = null
    var roleRelation: String? = null
    var bgPersonaUnlocked = false
    var roleRelationUnlocked = false
}

/** A moment in the feed: the user's own (aiId null) or an AI's */
class Moment(
    val id: Long,
    val userId: Long,
    val aiId: Long?,
    val content: String,
    val imageUrl: String?,
    val time: Long
)

/** A comment under a moment; parentId set when it answers another comment */
class MomentCommentRecord(
    val id: Long,
    val momentId: Long,
    val userId: Long?,
    val nickname: String,
    val parentId: Long?,
    val content: String,
    val time: Long
)

class RoleState {
    /** (userId, "aiId:photo") of the private-album photos each user bought (ChatEndpoints.kt album) */
    val albumUnlocked = mutableSetOf<Pair<Long, String>>()
    /** (userId, aiId) to the identity */
    val identities = mutableMapOf<Pair<Long, String>, Identity>()
    val customRoles = mutableListOf<CustomRole>()
    var nextCustomRoleId = 900001L
    val moments = mutableListOf<Moment>()
    var nextMomentId = 1L
    /** (userId, aiId) of the AIs each user invited into moments */
    val invited = mutableSetOf<Pair<Long, Long>>()
    /** (userId, momentId) */
    val likes = mutableSetOf<Pair<Long, Long>>()
    val unlockedImages = mutableSetOf<Pair<Long, Long>>()
    /** (userId, aiId) of the moments unlocked by ads (content/moments/unlock) */
    val momentsUnlocked = mutableSetOf<Pair<Long, Long>>()
    val comments = mutableListOf<MomentCommentRecord>()
    var nextCommentId = 1L

    /** The AI joins the user's moments and posts two moments drawn from its profile, the newer with a picture; false if it had joined */
    fun invite(user: User, ai: AiCharacter): Boolean {
        if (!invited.add(user.id to ai.id)) return false
        val now = System.currentTimeMillis()
        moments += Moment(nextMomentId++, user.id, ai.id, ai.openingRemarks.orEmpty(), null, now - 60_000)
        moments += Moment(nextMomentId++, user.id, ai.id, ai.introduction.orEmpty(), "{server}img/moment_${ai.id}_${nextMomentId}.png", now)
        return true
    }

    fun reset() {
        moments.clear()
        nextMomentId = 1L
        invited.clear()
        likes.clear()
        unlockedImages.clear()
        momentsUnlocked.clear()
        comments.clear()
        nextCommentId = 1L
        albumUnlocked.clear()
        identities.clear()
        customRoles.clear()
        nextCustomRoleId = 900001L
    }
}

/** Reward ads closed after their reward under this ad group */
fun Call.rewardAdsWatched(groupId: String?): Int =
    if (groupId.isNullOrBlank()) 0 else state.adRecords.count {
        it["groupId"] == groupId && it["adBehavior"] in state.config.rewardCloseBehaviors
    }

/** The user's unlocked operation on this point and resource, or 601 */
fun Call.requireUnlocked(operationId: String?, businessCode: String, resourceId: String): UnlockOperation =
    state.unlockOperations.firstOrNull {
        it.id == operationId && it.userId == me.id && it.unlocked && it.businessCode == businessCode &&
            it.resourceId == resourceId
    } ?: throw ApiError(601, "请先解锁")

private fun Call.identityOf(aiId: String): Identity =
    state.role.identities.getOrPut(me.id to aiId) { Identity(null) }

private fun Identity.answer() = mapOf(
    "exclusiveName" to exclusiveName,
    "bgPersona" to bgPersona,
    "roleRelation" to roleRelation,
    "bgPersonaUnlocked" to bgPersonaUnlocked,
    "roleRelationUnlocked" to roleRelationUnlocked
)

private fun Call.ownRole(roleId: String?): CustomRole =
    state.role.customRoles.firstOrNull { it.id.toString() == roleId && it.ownerId == me.id }
        ?: throw ApiError(404, "角色不存在")

private fun CustomRole.detail() = mapOf(
    "id" to id.toString(), "aiName" to aiName, "gender" to gender, "avatar" to avatar, "bgImg" to bgImg,
    "introduction" to introduction, "prompt" to prompt, "openingRemarks" to openingRemarks, "voiceType" to voiceType
)

fun Routes.roleApi() {
    // ── 私密相册 ──
    on("content/privateAlbum/list") { c ->
        val aiId = c.body.str("aiId")?.takeIf { id -> c.state.catalog.characters.any { it.id.toString() == id } }
            ?: return@on emptyList<Any>()
        c.album(aiId)
    }
    on("content/privateAlbum/unlock") { c ->
        val u = c.me
        val albumId = c.body.int("albumId") ?: throw ApiError(400, "缺少照片")
        val aiId = c.body.int("aiId") ?: 0
        if (c.state.catalog.characters.none { it.id == aiId.toLong() } || albumId !in 1..6) throw ApiError(404, "照片不存在")
        c.requireUnlocked(c.body.str("operationId"), "AI_V5_PRIVATE_ALBUM", albumId.toString())
        c.state.role.albumUnlocked += u.id to "$aiId:$albumId"
        true
    }

    // ── 专属身份 ──
    on("content/aiIdentity/{aiAdConfigId}") { c ->
        val aiId = c.pathParams["aiAdConfigId"].orEmpty()
        c.identityOf(aiId).answer()
    }
    on("content/aiIdentity/save") { c ->
        val identity = c.identityOf(c.body.str("aiAdConfigId").orEmpty())
        val name = c.body.str("exclusiveName")?.trim()
        if (name.isNullOrEmpty()) throw ApiError(400, "请输入专属名称")
        identity.exclusiveName = name
        // 未解锁的项不保存
        if (identity.bgPersonaUnlocked) identity.bgPersona = c.body.str("bgPersona")
        if (identity.roleRelationUnlocked) identity.roleRelation = c.body.str("roleRelation")
        true
    }
    on("content/aiIdentity/unlockBgPersona") { c ->
        val identity = c.identityOf(c.body.str("aiAdConfigId").orEmpty())
        if (c.rewardAdsWatched(c.body.str("groupId")) < 1) throw ApiError(601, "请先观看广告")
        identity.bgPersonaUnlocked = true
        identity.answer()
    }
    on("content/aiIdentity/unlockRoleRelation") { c ->
        val identity = c.identityOf(c.body.str("aiAdConfigId").orEmpty())
        val need = c.state.catalog.unlockConfigs.firstOrNull { it.code == "ROLE_RELATION" }?.adCount ?: 1
        if (c.rewardAdsWatched(c.body.str("groupId")) < need) throw ApiError(601, "请先观看广告")
        identity.roleRelationUnlocked = true
        identity.answer()
    }

    // ── 自建角色 ──
    on("content/customRole/isFirstCreateV5") { c ->
        val u = c.me
        c.state.role.customRoles.none { it.ownerId == u.id }
    }
    on("content/customRole/createV5") { c ->
        val u = c.me
        val name = c.body.str("aiName")?.trim()
        if (name.isNullOrEmpty()) throw ApiError(400, "请输入角色名称")
        val role = CustomRole(
            c.state.role.nextCustomRoleId++, u.id, name, c.body.int("gender") ?: 0,
            c.body.str("avatar"), c.body.str("bgImg"), c.body.str("introduction"), c.body.str("prompt"),
            c.body.str("openingRemarks"), c.body.str("voiceType")
        )
        c.state.role.customRoles += role
        // 聊天一侧（ChatEndpoints.kt）按 id 列出、清除记忆
        u.chat.customRoles += role.id.toString()
        mapOf("id" to role.id.toString())
    }
    on("content/customRole/detailV5/{roleId}") { c -> c.ownRole(c.pathParams["roleId"]).detail() }
    on("content/customRole/updateV5") { c ->
        val role = c.ownRole(c.body.str("roleId"))
        c.requireUnlocked(c.body.str("operationId"), "AI_V5_CUSTOM_ROLE_EDIT", c.body.str("resourceId").orEmpty())
        val name = c.body.str("aiName")?.trim()
        if (name.isNullOrEmpty()) throw ApiError(400, "请输入角色名称")
        role.aiName = name
        role.gender = c.body.int("gender") ?: role.gender
        c.body.str("avatar")?.let { role.avatar = it }
        c.body.str("bgImg")?.let { role.bgImg = it }
        role.introduction = c.body.str("introduction")
        role.prompt = c.body.str("prompt")
        role.openingRemarks = c.body.str("openingRemarks")
        role.voiceType = c.body.str("voiceType")
        mapOf("id" to role.id.toString())
    }
    on("content/customRole/deleteV5/{roleId}") { c ->
        val role = c.ownRole(c.pathParams["roleId"])
        c.requireUnlocked(c.body.str("operationId"), "AI_V5_CUSTOM_ROLE_DELETE", c.body.str("resourceId").orEmpty())
        c.state.role.customRoles.remove(role)
        c.me.chat.customRoles.remove(role.id.toString())
        role.id.toString()
    }
    // ── 朋友圈 ──
    on("content/moments/publish") { c ->
        val u = c.me
        val content = c.body.str("content")?.trim().orEmpty()
        val imageUrl = c.body.str("imageUrl")?.takeIf { it.isNotBlank() }
        if (content.isEmpty() && imageUrl == null) throw ApiError(400, "说点什么或添加图片吧")
        // 图片须是本人上传的文件
        if (imageUrl != null) {
            val key = imageUrl.substringAfter("/files/", "")
            if (c.state.data.files[key]?.userId != u.id) throw ApiError(400, "图片不存在")
        }
        c.requireUnlocked(c.body.str("operationId"), "AI_V5_MOMENTS_PUBLISH", c.body.str("resourceId").orEmpty())
        val first = c.state.role.moments.none { it.userId == u.id && it.aiId == null }
        c.state.role.moments += Moment(c.state.role.nextMomentId++, u.id, null, content, imageUrl, System.currentTimeMillis())
        first
    }
    on("content/moments/feed") { c ->
        val u = c.me
        val page = (c.body.int("page") ?: 1).coerceAtLeast(1)
        val size = (c.body.int("size") ?: 20).coerceIn(1, 50)
        val mine = c.state.role.moments.filter { it.userId == u.id }.sortedByDescending { it.time }
        // 看过第一页即已读
        if (page == 1) c.state.mine.momentUnread -= u.id
        val pages = (mine.size + size - 1) / size
        val records = mine.drop((page - 1) * size).take(size).map { m -> c.momentItem(m) }
        mapOf("records" to records, "current" to page, "pages" to pages, "total" to mine.size)
    }
    on("content/moments/like") { c ->
        val u = c.me
        val m = c.ownMoment(c.body.str("postId"))
        if (c.body.bool("liked")) c.state.role.likes += u.id to m.id else c.state.role.likes -= u.id to m.id
        true
    }
    on("content/moments/comment") { c ->
        val u = c.me
        val m = c.ownMoment(c.body.str("postId"))
        val content = c.body.str("content")?.trim().orEmpty()
        if (content.isEmpty()) throw ApiError(400, "评论内容不能为空")
        c.requireUnlocked(c.body.str("operationId"), "AI_V5_MOMENTS_COMMENT", c.body.str("resourceId").orEmpty())
        val parentId = c.body.str("parentId")?.toDoubleOrNull()?.toLong()
        val role = c.state.role
        val mine = MomentCommentRecord(role.nextCommentId++, m.id, u.id, u.nickname, parentId, content, System.currentTimeMillis())
        role.comments += mine
        // 评论 AI 的动态，AI 回复一句
        val ai = m.aiId?.let { c.characterOrNull(it) }
        if (ai != null) {
            role.comments += MomentCommentRecord(
                role.nextCommentId++, m.id, null, ai.aiName, mine.id, "收到你说的「$content」啦，${u.nickname}", System.currentTimeMillis()
            )
        }
        true
    }
    on("content/moments/unlockImage") { c ->
        val u = c.me
        val m = c.ownMoment(c.body.str("postId"))
        if (m.imageUrl == null) throw ApiError(400, "该动态没有图片")
        c.requireUnlocked(c.body.str("operationId"), "MOMENTS_BLUR_IMAGE", c.body.str("resourceId").orEmpty())
        c.state.role.unlockedImages += u.id to m.id
        true
    }
    on("content/moments/singleUnlockedRoles") { c ->
        val u = c.me
        c.state.catalog.characters.filter { ai ->
            val id = ai.id.toString()
            u.chat.records.any { it.roleId == id } || c.state.unlockOperations.any {
                it.userId == u.id && it.unlocked && it.businessCode == "AI_V5_CHAT_WITH_CHARACTER" && it.resourceId == id
            }
        }.map { mapOf("id" to it.id, "aiName" to it.aiName, "avatar" to it.avatar, "gender" to it.gender) }
    }
    on("content/moments/invitationStatus") { c ->
        val aiId = c.body.str("aiId")?.toDoubleOrNull()?.toLong() ?: throw ApiError(400, "缺少角色")
        (c.me.id to aiId) in c.state.role.invited
    }
    on("content/moments/status") { c ->
        val u = c.me
        val aiId = c.body.str("aiId")?.toLongOrNull() ?: throw ApiError(400, "缺少角色")
        val invited = (u.id to aiId) in c.state.role.invited
        mapOf("unlocked" to (invited || (u.id to aiId) in c.state.role.momentsUnlocked), "invited" to invited)
    }
    on("content/moments/unlock") { c ->
        val u = c.me
        val aiId = c.body.str("aiId")?.toLongOrNull() ?: throw ApiError(400, "缺少角色")
        val need = c.state.catalog.unlockConfigs.firstOrNull { it.code == "MOMENTS" }?.adCount ?: 1
        if (c.rewardAdsWatched(c.body.str("groupId")) < need) throw ApiError(601, "请先观看广告")
        c.state.role.momentsUnlocked += u.id to aiId
        true
    }
    on("content/moments/invite") { c ->
        val u = c.me
        val aiId = c.body.str("aiId")?.toDoubleOrNull()?.toLong()
        val ai = c.character(aiId)
        c.requireUnlocked(c.body.str("operationId"), "AI_V5_MOMENTS_INVITE_AI", c.body.str("resourceId").orEmpty())
        // 新动态让消息页的朋友圈入口亮起小红点
        if (c.state.role.invite(u, ai)) c.state.mine.momentUnread += u.id
        true
    }
}

private fun Call.ownMoment(postId: String?): Moment {
    val id = postId?.toDoubleOrNull()?.toLong()
    return state.role.moments.firstOrNull { it.id == id && it.userId == me.id } ?: throw ApiError(404, "动态不存在")
}

/** A moment as the feed answers it, with its likes and comments */
private fun Call.momentItem(m: Moment): Map<String, Any?> {
    val u = me
    val role = state.role
    val ai = m.aiId?.let { characterOrNull(it) }
    val likers = role.likes.filter { it.second == m.id }.mapNotNull { (uid, _) -> state.users.firstOrNull { it.id == uid }?.nickname }
    val comments = role.comments.filter { it.momentId == m.id }.sortedBy { it.id }
    return mapOf(
        "id" to m.id,
        "aiId" to m.aiId,
        "aiName" to ai?.aiName,
        "avatar" to ai?.avatar,
        "authorName" to (ai?.aiName ?: u.nickname),
        "authorAvatar" to (ai?.avatar ?: u.avatarUrl),
        "content" to m.content,
        "imageUrl" to m.imageUrl,
        "imageLocked" to (m.imageUrl != null && m.aiId != null && (u.id to m.id) !in role.unlockedImages),
        "contentBlurred" to false,
        "publishTime" to timeText(m.time),
        "invited" to true,
        "liked" to ((u.id to m.id) in role.likes),
        "likeCount" to likers.size,
        "likeNames" to likers,
        "comments" to comments.map { cm ->
            mapOf(
                "id" to cm.id, "parentId" to cm.parentId, "nickname" to cm.nickname, "content" to cm.content,
                "publishTime" to timeText(cm.time),
                "replyToNickname" to comments.firstOrNull { it.id == cm.parentId }?.nickname
            )
        }
    )
}
