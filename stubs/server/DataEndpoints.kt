/*
 * Stand-in for the app's backend server: the data-layer endpoints (ActivityApiService,
 * CosmeticApiService, SceneApiService, SeedApiService, SignApiService, CpaApiService, and the
 * banner / group photo / feedback / coin endpoints of SystemApiService and UserApiService), their
 * catalogue types and their state. Also the upload host that QiniuUploader posts to
 * (/upload/qiniu, a multipart form of token, key and file, as Qiniu's form upload takes it) and
 * the address uploaded files are served at (/files/<key>), and the classroom videos' clips
 * (video/<name>), short WAVs made from each video's title.
 */
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

// ── Catalogue types (catalog.json) ──────────────────

data class Banner(
    val productCode: String? = null,
    val bannerPosition: String = "",
    val imageUrl: String = "",
    val jumpType: String? = null,
    val jumpUrl: String? = null
)

data class ClassroomCategory(val id: Long = 0, val name: String = "")

/** viewCount: views before this server started; each user who opens the detail adds one */
data class ClassroomVideo(
    val id: Long = 0,
    val categoryId: Long = 0,
    val title: String = "",
    val description: String? = null,
    val coverUrl: String? = null,
    val videoUrl: String? = null,
    val orientation: Int = 1,
    val viewCount: Int = 0
)

data class SeedTier(val tierCode: String = "", val title: String = "", val rewardCoin: Long = 0, val minImages: Int = 1)

data class SeedPlan(val ruleText: String = "", val tiers: List<SeedTier> = emptyList())

/** scopeType USER (the user's own look) or AI (a character's); gender "1" 男 / "2" 女, null for all */
data class Cosmetic(
    val cosmeticCode: String = "",
    val name: String = "",
    val categoryCode: String = "",
    val slotCode: String = "",
    val scopeType: String = "USER",
    val gender: String? = null,
    val priceCoin: Long = 0,
    val imageUrl: String? = null
)

/** sceneType "<category>_<people>": people 2 is the user and one character, 3 the user and two */
data class Scene(
    val id: Long = 0,
    val sceneType: String = "",
    val title: String = "",
    val description: String? = null,
    val coverUrl: String? = null,
    val aiIds: List<Long> = emptyList()
)

/** templateType DUO (the user and one character) or GROUP */
data class PhotoTemplate(val id: Long = 0, val templateType: String = "DUO", val name: String = "", val priceCoin: Long = 0)

data class Day2Gift(val rewardCoin: Long = 0)

// ── State ───────────────────────────────────────────

data class Feedback(val userId: Long, val aiTask: String, val interactiveScene: String, val chatCelebrity: String)

/** One upload credential: good for one file of this type and size, under this key */
class UploadTicket(
    val token: String,
    val userId: Long,
    val taskCode: String,
    val contentType: String,
    val fileSize: Long,
    val key: String
) {
    var used = false
}

class StoredFile(val key: String, val userId: Long, val taskCode: String, val contentType: String, val bytes: ByteArray)

class SeedSubmission(
    val id: Long,
    val userId: Long,
    val tier: SeedTier,
    val evidenceImageUrls: List<String>,
    val shareContent: String,
    val time: Long
) {
    /** PENDING, APPROVED, REJECTED or CLAIMED */
    var status = "PENDING"
}

class DataState {
    /** Whether a seed plan submission passes review at once (else it stays PENDING until a test sets it) */
    var seedAutoApprove = true
    val feedbacks = mutableListOf<Feedback>()
    val uploadTickets = mutableMapOf<String, UploadTicket>()
    val files = mutableMapOf<String, StoredFile>()
    val seedSubmissions = mutableListOf<SeedSubmission>()
    val day2Claimed = mutableSetOf<Long>()
    /** userId to the cosmetic codes the user owns */
    val cosmeticsOwned = mutableMapOf<Long, MutableSet<String>>()
    /** (userId, scope) to slot code to cosmetic code; scope "USER" or "AI:<aiId>" */
    val cosmeticsEquipped = mutableMapOf<Pair<Long, String>, MutableMap<String, String>>()
    /** (userId, requestId) to the answer given, for replays */
    val cosmeticPurchases = mutableMapOf<Pair<Long, String>, Map<String, Any?>>()
    val photoResults = mutableMapOf<Pair<Long, String>, Map<String, Any?>>()
    /** videoId to the users who opened it */
    val videoViewers = mutableMapOf<Long, MutableSet<Long>>()
    /** (userId, taskType) to the seconds reported */
    val watchSeconds = mutableMapOf<Pair<Long, String>, Int>()

    fun reset() {
        seedAutoApprove = true
        feedbacks.clear()
        uploadTickets.clear()
        files.clear()
        seedSubmissions.clear()
        day2Claimed.clear()
        cosmeticsOwned.clear()
        cosmeticsEquipped.clear()
        cosmeticPurchases.clear()
        photoResults.clear()
        videoViewers.clear()
        watchSeconds.clear()
    }
}

/**
 * The one zone of every time the server writes or counts days in (orders, coin flows, moments,
 * expiries, daily limits): this machine's, which the app beside it reads each time in
 */
val serverZone: ZoneId get() = ZoneId.systemDefault()
private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** Server time as the app reads it: yyyy-MM-dd HH:mm:ss in serverZone */
fun timeText(ms: Long): String = Instant.ofEpochMilli(ms).atZone(serverZone).format(timeFormat)

private const val MAX_UPLOAD_SIZE = 5L * 1024 * 1024
private const val DAY2_GIFT = "NEW_USER_DAY2_GIFT"

fun Routes.dataApi() {
    activityApi()
    cosmeticApi()
    sceneApi()
    seedApi()
    signApi()
    cpaApi()
    systemDataApi()
    coinApi()
}

// ── ActivityApiService ──────────────────────────────

/** WAITING on the registration day, CLAIMABLE from the next calendar day, CLAIMED once taken */
private fun day2Status(c: Call, u: User): String {
    if (u.id in c.state.data.day2Claimed) return "CLAIMED"
    val registered = Instant.ofEpochMilli(u.registeredAt).atZone(serverZone).toLocalDate()
    return if (ChronoUnit.DAYS.between(registered, LocalDate.now(serverZone)) >= 1) "CLAIMABLE" else "WAITING"
}

private fun Routes.activityApi() {
    on("activity/entries") { c ->
        val status = day2Status(c, c.me)
        mapOf(
            DAY2_GIFT to mapOf(
                "visible" to (status != "CLAIMED"),
                "status" to status,
                "rewardCoin" to c.state.catalog.newUserDay2Gift.rewardCoin
            )
        )
    }
    on("activity/newUserDay2/claim") { c ->
        val u = c.me
        if (c.body.str("activityCode") != DAY2_GIFT) throw ApiError(404, "活动不存在")
        when (day2Status(c, u)) {
            "CLAIMED" -> throw ApiError(400, "已领取过新人福利")
            "WAITING" -> throw ApiError(400, "明天再来领取吧")
        }
        val reward = c.state.catalog.newUserDay2Gift.rewardCoin
        u.changeCoins(reward, "ACTIVITY_REWARD", "活动奖励", DAY2_GIFT, "新人第二天福利")
        c.state.data.day2Claimed += u.id
        mapOf("rewardCoin" to reward, "totalCoin" to u.coins)
    }
}

// ── CosmeticApiService ──────────────────────────────

private fun scopeOf(c: Call): String {
    val scopeType = c.body.str("scopeType") ?: "USER"
    if (scopeType != "AI") return "USER"
    val aiId = c.body.str("aiId")?.toDoubleOrNull()?.toLong() ?: throw ApiError(400, "缺少角色 id")
    return "AI:$aiId"
}

fun cosmeticOf(c: Call, code: String?): Cosmetic =
    c.state.catalog.cosmetics.firstOrNull { it.cosmeticCode == code } ?: throw ApiError(404, "装扮不存在")

private fun Routes.cosmeticApi() {
    on("cosmetic/catalog") { c ->
        val u = c.me
        val category = c.body.str("categoryCode")
        val gender = c.body.str("gender")
        val scopeType = c.body.str("scopeType")
        val owned = c.state.data.cosmeticsOwned[u.id].orEmpty()
        // An AI-scope query without a character lists the items with nothing equipped
        val scope = runCatching { scopeOf(c) }.getOrNull()
        val equipped = scope?.let { c.state.data.cosmeticsEquipped[u.id to it] }.orEmpty()
        val items = c.state.catalog.cosmetics
            .filter { category == null || it.categoryCode == category }
            .filter { gender == null || it.gender == null || it.gender == gender }
            .filter { scopeType == null || it.scopeType == scopeType }
            .map { item ->
                mapOf(
                    "cosmeticCode" to item.cosmeticCode, "name" to item.name, "categoryCode" to item.categoryCode,
                    "slotCode" to item.slotCode, "imageUrl" to item.imageUrl, "priceCoin" to item.priceCoin,
                    "owned" to (item.priceCoin == 0L || item.cosmeticCode in owned),
                    "equipped" to (equipped[item.slotCode] == item.cosmeticCode)
                )
            }
        mapOf("items" to items)
    }
    on("cosmetic/inventory") { c ->
        val u = c.me
        val category = c.body.str("categoryCode")
        val equippedCodes = c.state.data.cosmeticsEquipped.filterKeys { it.first == u.id }.values.flatMap { it.values }.toSet()
        val owned = c.state.data.cosmeticsOwned[u.id].orEmpty()
        c.state.catalog.cosmetics
            .filter { it.cosmeticCode in owned && (category == null || it.categoryCode == category) }
            .map { item ->
                mapOf(
                    "cosmeticCode" to item.cosmeticCode, "name" to item.name, "categoryCode" to item.categoryCode,
                    "slotCode" to item.slotCode, "imageUrl" to item.imageUrl,
                    "equipped" to (item.cosmeticCode in equippedCodes)
                )
            }
    }
    on("cosmetic/equip") { c ->
        val u = c.me
        val item = cosmeticOf(c, c.body.str("cosmeticCode"))
        val owned = c.state.data.cosmeticsOwned[u.id].orEmpty()
        if (item.priceCoin > 0 && item.cosmeticCode !in owned) throw ApiError(400, "请先购买该装扮")
        c.state.data.cosmeticsEquipped.getOrPut(u.id to scopeOf(c)) { mutableMapOf() }[item.slotCode] = item.cosmeticCode
        mapOf("slotCode" to item.slotCode, "cosmeticCode" to item.cosmeticCode, "equipped" to true)
    }
    on("cosmetic/unequip") { c ->
        val u = c.me
        val slot = c.body.str("slotCode")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少槽位")
        c.state.data.cosmeticsEquipped[u.id to scopeOf(c)]?.remove(slot)
        mapOf("slotCode" to slot, "cosmeticCode" to null, "equipped" to false)
    }
    on("cosmetic/purchase") { c ->
        val u = c.me
        val requestId = c.body.str("requestId")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少 requestId")
        c.state.data.cosmeticPurchases[u.id to requestId]?.let { return@on it + ("replayed" to true) }
        val item = cosmeticOf(c, c.body.str("cosmeticCode"))
        val owned = c.state.data.cosmeticsOwned.getOrPut(u.id) { mutableSetOf() }
        if (item.cosmeticCode in owned) throw ApiError(400, "已拥有该装扮")
        if (u.coins < item.priceCoin) throw ApiError(520, "心动币不足")
        u.changeCoins(-item.priceCoin, "COSMETIC_PURCHASE", "购买装扮", item.cosmeticCode, "购买装扮·${item.name}")
        owned += item.cosmeticCode
        val answer = mapOf(
            "cosmeticCode" to item.cosmeticCode, "requestId" to requestId,
            "costCoin" to item.priceCoin, "totalCoin" to u.coins, "replayed" to false
        )
        c.state.data.cosmeticPurchases[u.id to requestId] = answer
        answer
    }
}

// ── SceneApiService ─────────────────────────────────

/**
 * The character gender a user is shown (0 男, 1 女), or null for all: the request's gender
 * (the app's local 1 男, or the API's 1 男 / 2 女), else the gender the guide stored
 */
fun shownCharacterGender(c: Call, requested: Int?): Int? =
    when (requested ?: 0) {
        1 -> 1
        2 -> 0
        else -> when (c.user?.gender) {
            1 -> 1
            2 -> 0
            else -> null
        }
    }

private fun Routes.sceneApi() {
    on("content/aiScene/list") { c ->
        val current = c.body.int("current") ?: 1
        val size = c.body.int("size") ?: 10
        if (current < 1 || size < 1) throw ApiError(400, "分页参数错误")
        val category = c.body.str("sceneType").orEmpty()
        val shown = shownCharacterGender(c, c.body.int("gender"))
        val characters = c.state.catalog.characters.associateBy { it.id }
        val records = c.state.catalog.scenes
            .filter { category.isEmpty() || it.sceneType.substringBeforeLast('_') == category }
            .filter { scene -> shown == null || scene.aiIds.all { characters[it]?.gender == shown } }
            .drop((current - 1) * size)
            .take(size)
            .map { scene ->
                mapOf(
                    "id" to scene.id, "sceneType" to scene.sceneType, "title" to scene.title,
                    "description" to scene.description, "coverUrl" to scene.coverUrl,
                    "chats" to scene.aiIds.mapNotNull { characters[it] }.map { ai ->
                        mapOf(
                            "aiId" to ai.id, "aiName" to ai.aiName, "avatar" to ai.avatar,
                            "prompt" to ai.prompt, "introduction" to ai.introduction
                        )
                    }
                )
            }
        mapOf("records" to records)
    }
    on("content/aiIntimacy/list") { c ->
        // celebrity is sent empty by every caller in the app; gender picks the characters shown
        val shown = if (c.body.int("gender") == null) null else shownCharacterGender(c, c.body.int("gender"))
        // 每个角色带上这位用户与它的亲密度（选角色时亲密度为 0 的要看视频）
        val u = c.user
        c.state.catalog.characters.filter { shown == null || it.gender == shown }.map { ai ->
            com.google.gson.Gson().toJsonTree(ai).asJsonObject.apply { addProperty("intimacyValue", u?.let { intimacyOf(it, ai.id) } ?: 0) }
        }
    }
}

// ── SeedApiService ──────────────────────────────────

private fun seedRecord(s: SeedSubmission): Map<String, Any?> = mapOf(
    "id" to s.id, "selectedTierCode" to s.tier.tierCode, "status" to s.status, "rewardCoin" to s.tier.rewardCoin,
    "evidenceImageUrls" to s.evidenceImageUrls, "createTime" to timeText(s.time)
)

private fun Routes.seedApi() {
    on("seed/home") { c -> c.state.catalog.seedPlan }
    on("seed/submission/mine") { c ->
        val u = c.me
        mapOf("records" to c.state.data.seedSubmissions.filter { it.userId == u.id }.reversed().map(::seedRecord))
    }
    on("seed/submission") { c ->
        val u = c.me
        val data = c.state.data
        val tierCode = c.body.str("selectedTierCode")
        val tier = c.state.catalog.seedPlan.tiers.firstOrNull { it.tierCode == tierCode } ?: throw ApiError(400, "请选择奖励档位")
        val urls = c.body.get("evidenceImageUrls")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        if (urls.size < tier.minImages) throw ApiError(400, "请至少上传${tier.minImages}张截图")
        // Evidence must be this user's own uploads for the seed plan, each used once
        urls.forEach { url ->
            val file = data.files[url.substringAfter("/files/", "")]
            if (file == null || file.userId != u.id || file.taskCode != "SEED_PLAN") throw ApiError(400, "截图未上传成功，请重新上传")
        }
        if (data.seedSubmissions.any { s -> s.evidenceImageUrls.any { it in urls } }) throw ApiError(400, "截图已提交过")
        val submission = SeedSubmission(data.seedSubmissions.size + 1L, u.id, tier, urls, c.body.str("shareContent").orEmpty(), System.currentTimeMillis())
        if (data.seedAutoApprove) submission.status = "APPROVED"
        data.seedSubmissions += submission
        mapOf("submissionId" to submission.id, "status" to submission.status)
    }
    on("seed/claim") { c ->
        val u = c.me
        val id = c.body.str("submissionId")?.toDoubleOrNull()?.toLong()
        val submission = c.state.data.seedSubmissions.firstOrNull { it.id == id && it.userId == u.id }
            ?: throw ApiError(404, "提交记录不存在")
        when (submission.status) {
            "PENDING" -> throw ApiError(400, "审核中，暂不能领取")
            "REJECTED" -> throw ApiError(400, "审核未通过")
            "CLAIMED" -> throw ApiError(400, "奖励已领取")
        }
        u.changeCoins(submission.tier.rewardCoin, "SEED_PLAN", "播种计划奖励", submission.tier.tierCode, "播种计划·${submission.tier.title}")
        submission.status = "CLAIMED"
        mapOf("submissionId" to submission.id, "rewardCoin" to submission.tier.rewardCoin, "totalCoin" to u.coins)
    }
}

// ── SignApiService ──────────────────────────────────

private fun Routes.signApi() {
    on("content/classroom/categoryList") { c -> c.state.catalog.classroomCategories }
    on("content/classroom/videoList") { c ->
        val categoryId = c.body.str("categoryId")?.toDoubleOrNull()?.toLong()
        c.state.catalog.classroomVideos
            .filter { categoryId == null || it.categoryId == categoryId }
            .map { v ->
                mapOf(
                    "id" to v.id, "title" to v.title, "description" to v.description, "coverUrl" to v.coverUrl,
                    "viewCountShow" to v.viewCount + c.state.data.videoViewers[v.id].orEmpty().size,
                    "orientation" to v.orientation
                )
            }
    }
    on("content/classroom/videoDetail") { c ->
        val u = c.me
        val id = c.body.str("id")?.toDoubleOrNull()?.toLong()
        val video = c.state.catalog.classroomVideos.firstOrNull { it.id == id } ?: throw ApiError(404, "视频不存在")
        c.state.data.videoViewers.getOrPut(video.id) { mutableSetOf() } += u.id
        mapOf("videoUrl" to video.videoUrl, "title" to video.title, "description" to video.description, "orientation" to video.orientation)
    }
    on("video/{name}") { c ->
        val video = c.state.catalog.classroomVideos.firstOrNull { it.videoUrl == "{server}video/${c.pathParams["name"]}" }
            ?: throw ApiError(404, "视频不存在")
        // The clip is made here, as the text-to-speech makes its WAV: a second-long tone per character of the title
        RawReply("audio/wav", toneWav(video.title, 1000))
    }
    on("sign/task/report") { c ->
        val u = c.me
        val taskType = c.body.str("taskType")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少任务类型")
        val delta = c.body.int("watchSecondsDelta") ?: 0
        if (delta < 0) throw ApiError(400, "观看时长错误")
        val key = u.id to taskType
        c.state.data.watchSeconds[key] = (c.state.data.watchSeconds[key] ?: 0) + delta
        true
    }
    on("sign/invite/friends") { c ->
        val u = c.me
        val friends = c.state.users.filter { it.boundInviteCode == u.inviteCode }
            .map { mapOf("userId" to it.id, "nickname" to it.nickname, "avatar" to it.avatarUrl) }
        mapOf("friends" to friends)
    }
}

// ── CpaApiService ───────────────────────────────────

private fun Routes.cpaApi() {
    on("cpa/referral/config") { c -> c.state.catalog.referralConfig }
    on("cpa/upload/credential") { c ->
        val u = c.me
        val taskCode = c.body.str("taskCode")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少任务编码")
        val contentType = c.body.str("contentType").orEmpty()
        if (!contentType.startsWith("image/")) throw ApiError(400, "仅支持上传图片")
        val size = c.body.str("fileSize")?.toDoubleOrNull()?.toLong() ?: 0L
        if (size <= 0) throw ApiError(400, "图片不存在")
        if (size > MAX_UPLOAD_SIZE) throw ApiError(400, "单张图片不能超过5MB")
        // The token is a random hex string that only this server's ticket map gives meaning to,
        // unlike Qiniu, whose upload token is a signed string of access key, signature and encoded
        // put policy that Qiniu checks without keeping any record of it.
        val token = UUID.randomUUID().toString().replace("-", "")
        val key = "${taskCode.lowercase()}/${u.id}/${token.take(12)}.${contentType.substringAfter('/')}"
        c.state.data.uploadTickets[token] = UploadTicket(token, u.id, taskCode, contentType, size, key)
        mapOf("uploadUrl" to "{server}upload/qiniu", "token" to token, "key" to key, "domain" to "{server}files")
    }
}

// ── SystemApiService (banners, group photo, feedback) ─

private fun Routes.systemDataApi() {
    on("system/banner/list") { c ->
        val position = c.body.str("bannerPosition")?.takeIf { it.isNotBlank() }
        c.state.catalog.banners.filter { position == null || it.bannerPosition == position }
    }
    on("system/photoTogether/generate") { c ->
        val u = c.me
        val requestId = c.body.str("requestId")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少 requestId")
        c.state.data.photoResults[u.id to requestId]?.let { return@on it }
        val templateId = c.body.str("templateId")?.toDoubleOrNull()?.toLong()
        val template = c.state.catalog.photoTemplates.firstOrNull { it.id == templateId } ?: throw ApiError(404, "合照模板不存在")
        // The roles in the photo, each a character the server knows; the picture follows them
        val roles = c.body.longs("aiRoleIds").map { c.character(it) }
        if (roles.isEmpty()) throw ApiError(400, "请先选择合影角色")
        if (u.coins < template.priceCoin) throw ApiError(520, "心动币不足")
        u.changeCoins(-template.priceCoin, "PHOTO_TOGETHER", "合照生成", template.templateType, "合照·${template.name}")
        val who = roles.joinToString("_") { it.id.toString() }
        val answer = mapOf("requestId" to requestId, "imageUrl" to "{server}img/photo_together_${who}_$requestId.png")
        c.state.data.photoResults[u.id to requestId] = answer
        answer
    }
    on("system/userFeedback/submit") { c ->
        val u = c.me
        val answers = listOf("aiTask", "interactiveScene", "chatCelebrity").map { c.body.str(it).orEmpty().trim() }
        if (answers.all { it.isEmpty() }) throw ApiError(400, "反馈内容不能为空")
        c.state.data.feedbacks += Feedback(u.id, answers[0], answers[1], answers[2])
        true
    }
}

// ── UserApiService (coins) ──────────────────────────

private fun Routes.coinApi() {
    on("user/coin/balance") { c -> mapOf("totalCoin" to c.me.coins) }
    on("user/coin/flowPage") { c ->
        val u = c.me
        val pageNum = c.body.int("pageNum") ?: 1
        val pageSize = c.body.int("pageSize") ?: 20
        if (pageNum < 1 || pageSize < 1) throw ApiError(400, "分页参数错误")
        val bizType = c.body.str("bizType")?.takeIf { it.isNotBlank() }
        val scene = c.body.str("scene")?.takeIf { it.isNotBlank() }
        val records = u.coinFlows.asReversed()
            .filter { (bizType == null || it.bizType == bizType) && (scene == null || it.scene == scene) }
            .drop((pageNum - 1) * pageSize)
            .take(pageSize)
            .map { f ->
                mapOf(
                    "flowId" to f.flowId, "sceneDesc" to f.sceneDesc, "bizTypeDesc" to f.bizTypeDesc,
                    "createTime" to timeText(f.time), "changeAmount" to f.amount,
                    "coinType" to if (f.amount > 0) 1 else 2
                )
            }
        mapOf("records" to records)
    }
}

// ── Upload host (QiniuUploader) ─────────────────────

private val uploadGson = Gson()

private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, contentType: String) {
    exchange.responseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, body.size.toLong())
    exchange.responseBody.use { it.write(body) }
}

private fun replyJson(exchange: HttpExchange, status: Int, body: Map<String, Any?>) =
    reply(exchange, status, uploadGson.toJson(body).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

/** One part of a multipart form: its name, the content type it declares, its bytes */
private class FormPart(val name: String, val contentType: String?, val bytes: ByteArray)

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

private fun parseMultipart(body: ByteArray, boundary: String): List<FormPart> {
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val separator = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
    val parts = mutableListOf<FormPart>()
    var start = indexOf(body, delimiter, 0)
    while (start >= 0) {
        val headerStart = start + delimiter.size + 2
        val next = indexOf(body, delimiter, headerStart)
        if (next < 0) break
        val headerEnd = indexOf(body, separator, headerStart)
        if (headerEnd < 0 || headerEnd > next) break
        val headers = String(body, headerStart, headerEnd - headerStart, Charsets.UTF_8).split("\r\n")
        val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
        val type = headers.firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(':')?.trim()
        // The part's bytes end before the CRLF that precedes the next delimiter
        parts += FormPart(name, type, body.copyOfRange(headerEnd + separator.size, next - 2))
        start = next
    }
    return parts
}

/** POST /upload/qiniu: token, key and file as a multipart form; the token's type, size and key must match */
fun receiveUpload(exchange: HttpExchange, state: ServerState) {
    try {
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (exchange.requestMethod != "POST" || boundary.isEmpty()) {
            replyJson(exchange, 400, mapOf("error" to "multipart form expected"))
            return
        }
        val parts = parseMultipart(exchange.requestBody.readBytes(), boundary)
        val field = { name: String -> parts.firstOrNull { it.name == name } }
        val (status, answer) = synchronized(state) {
            val ticket = field("token")?.let { state.data.uploadTickets[String(it.bytes, Charsets.UTF_8)] }
            val file = field("file")
            when {
                ticket == null || ticket.used -> 401 to mapOf("error" to "bad token")
                field("key")?.let { String(it.bytes, Charsets.UTF_8) } != ticket.key -> 400 to mapOf("error" to "key doesn't match token")
                file == null -> 400 to mapOf("error" to "file is empty")
                // Here the file's declared type must equal the ticket's type and its size must
                // equal the ticket's size exactly; Qiniu checks type and size only when the put
                // policy sets mimeLimit or fsizeLimit, and then only as limits.
                file.contentType != ticket.contentType -> 400 to mapOf("error" to "content type doesn't match token")
                file.bytes.size.toLong() != ticket.fileSize -> 400 to mapOf("error" to "file size doesn't match token")
                else -> {
                    // A ticket is spent by its first upload here, unlike a Qiniu upload token,
                    // which can upload files until the deadline set in its put policy.
                    ticket.used = true
                    state.data.files[ticket.key] = StoredFile(ticket.key, ticket.userId, ticket.taskCode, ticket.contentType, file.bytes)
                    // The hash is the hex SHA-1 of the bytes, unlike Qiniu, whose hash is its
                    // etag: the SHA-1 of the file, or of its 4 MB blocks' SHA-1s for larger files,
                    // behind a prefix byte, in URL-safe Base64.
                    val hash = MessageDigest.getInstance("SHA-1").digest(file.bytes).joinToString("") { "%02x".format(it) }
                    200 to mapOf("key" to ticket.key, "hash" to hash)
                }
            }
        }
        replyJson(exchange, status, answer)
    } catch (e: Exception) {
        System.err.println("stub server: upload failed: $e")
        runCatching { replyJson(exchange, 500, mapOf("error" to "upload failed")) }
    } finally {
        exchange.close()
    }
}

/** GET /files/<key>: a file uploaded through /upload/qiniu */
fun serveUpload(exchange: HttpExchange, state: ServerState) {
    try {
        val key = exchange.requestURI.path.removePrefix("/files/")
        val file = synchronized(state) { state.data.files[key] }
        if (file == null) replyJson(exchange, 404, mapOf("error" to "no such file"))
        else reply(exchange, 200, file.bytes, file.contentType)
    } finally {
        exchange.close()
    }
}
