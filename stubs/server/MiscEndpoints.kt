/*
 * Stand-in for the app's backend server: the invite endpoints (share panel, invite activity and
 * its reward tiers), the referral tasks of the task screen (reward-ad task, screenshot tasks with
 * review, claiming), the lucky wheel (one spin per reward ad watched, a few a day), the adventure
 * (a team of AI roles and invited friends goes through timed stages, each paying coins when
 * claimed) and crash reports; their catalogue types and their state.
 */
package server

import java.time.LocalDate
import kotlin.random.Random

// ── Catalogue types (catalog.json) ──────────────────

data class InviteTier(val tierId: Long = 0, val needCount: Int = 0, val rewardCoin: Long = 0)

/** landingUrl: the share page; the user's invite code is appended */
data class InvitePlan(val inviteDesc: String = "", val landingUrl: String = "", val tiers: List<InviteTier> = emptyList())

/** requiredAdCount > 0: done by watching that many reward ads; 0: done by screenshots passing review */
data class ReferralTaskDef(val taskCode: String = "", val rewardCoinAmount: Long = 0, val requiredAdCount: Int = 0)

/** weight: the prize's share of the draws */
data class WheelPrize(val prizeId: Long = 0, val name: String = "", val rewardCoin: Long = 0, val weight: Int = 1)

data class LuckyWheel(val dailySpins: Int = 0, val prizes: List<WheelPrize> = emptyList())

data class AdventureStage(val stageId: Long = 0, val name: String = "", val minutes: Int = 0, val rewardCoin: Long = 0)

/** Team rules: a required kind needs exactly limit members (at least one when limit is 0); an optional one at most limit */
data class Adventure(
    val aiRequired: Boolean = false,
    val aiLimit: Int = 0,
    val friendRequired: Boolean = false,
    val friendLimit: Int = 0,
    val stages: List<AdventureStage> = emptyList()
)

// ── State ───────────────────────────────────────────

/** One user's progress on one referral task; status TODO, PENDING_REVIEW, REJECTED, PENDING_CLAIM or CLAIMED */
class ReferralProgress {
    var status = "TODO"
    var completedAdCount = 0
    var imageUrls: List<String> = emptyList()
}

data class CrashReport(val userId: Long?, val content: String)

/** One user's adventure: the team, and per stage its end time (ms) and whether it was claimed */
class AdventureRun(val roleIds: List<String>, val friendIds: List<String>) {
    val endTimes = mutableMapOf<Long, Long>()
    val claimed = mutableSetOf<Long>()
}

class MiscState {
    /** Whether screenshots pass review at once (else they stay PENDING_REVIEW until a test sets the status) */
    var referralAutoApprove = true
    /** userId to the invite tiers claimed */
    val inviteClaims = mutableMapOf<Long, MutableSet<Long>>()
    /** (userId, taskCode) to the progress */
    val referral = mutableMapOf<Pair<Long, String>, ReferralProgress>()
    /** Reward-ad ids (referral ads) and ad groups (wheel spins) already counted, so a replay counts once */
    val usedTransIds = mutableSetOf<String>()
    /** (userId, day) to the wheel spins used that day */
    val wheelSpins = mutableMapOf<Pair<Long, LocalDate>, Int>()
    val crashReports = mutableListOf<CrashReport>()
    /** userId to the adventure under way */
    val adventures = mutableMapOf<Long, AdventureRun>()

    fun reset() {
        referralAutoApprove = true
        inviteClaims.clear()
        referral.clear()
        usedTransIds.clear()
        wheelSpins.clear()
        crashReports.clear()
        adventures.clear()
    }
}

private val today: LocalDate get() = LocalDate.now(serverZone)

fun Routes.miscApi() {
    inviteApi()
    referralApi()
    luckyWheelApi()
    adventureApi()
    on("system/crash/report") { c ->
        val content = c.body.str("content")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少崩溃信息")
        c.state.misc.crashReports += CrashReport(c.user?.id, content)
        true
    }
}

// ── Invite (SignApiService) ─────────────────────────

private fun invitedCount(c: Call, u: User): Int = c.state.users.count { it.boundInviteCode == u.inviteCode }

private fun Routes.inviteApi() {
    on("sign/invite/sharePanel") { c ->
        val u = c.me
        mapOf("inviteCode" to u.inviteCode, "landingUrl" to c.state.catalog.invite.landingUrl + u.inviteCode)
    }
    on("sign/invite/activity") { c ->
        val u = c.me
        val plan = c.state.catalog.invite
        val invited = invitedCount(c, u)
        val claimed = c.state.misc.inviteClaims[u.id].orEmpty()
        mapOf(
            "invitedCount" to invited,
            "earnedCoin" to plan.tiers.filter { it.tierId in claimed }.sumOf { it.rewardCoin },
            "inviteDesc" to plan.inviteDesc,
            "tiers" to plan.tiers.map { t ->
                val status = when {
                    t.tierId in claimed -> "CLAIMED"
                    invited >= t.needCount -> "CLAIMABLE"
                    else -> "LOCKED"
                }
                mapOf("tierId" to t.tierId, "needCount" to t.needCount, "rewardCoin" to t.rewardCoin, "status" to status)
            }
        )
    }
    on("sign/invite/claimTier") { c ->
        val u = c.me
        val tierId = c.body.str("tierId")?.toDoubleOrNull()?.toLong()
        val tier = c.state.catalog.invite.tiers.firstOrNull { it.tierId == tierId } ?: throw ApiError(404, "奖励档位不存在")
        val claimed = c.state.misc.inviteClaims.getOrPut(u.id) { mutableSetOf() }
        if (tier.tierId in claimed) return@on mapOf("alreadyClaimed" to true, "rewardCoin" to tier.rewardCoin)
        if (invitedCount(c, u) < tier.needCount) throw ApiError(400, "邀请人数未达到该档位")
        claimed += tier.tierId
        u.changeCoins(tier.rewardCoin, "INVITE", "邀请奖励", "TIER_${tier.tierId}", "邀请${tier.needCount}人奖励")
        mapOf("alreadyClaimed" to false, "rewardCoin" to tier.rewardCoin)
    }
}

// ── Referral tasks (CpaApiService) ──────────────────

private fun progress(c: Call, u: User, code: String) = c.state.misc.referral.getOrPut(u.id to code) { ReferralProgress() }

private fun taskState(c: Call, u: User): Map<String, Any?> = mapOf(
    "tasks" to c.state.catalog.referralTasks.map { t ->
        val p = progress(c, u, t.taskCode)
        mapOf(
            "taskCode" to t.taskCode, "taskStatus" to p.status, "rewardCoinAmount" to t.rewardCoinAmount,
            "requiredAdCount" to t.requiredAdCount, "completedAdCount" to p.completedAdCount
        )
    }
)

private fun taskDef(c: Call, code: String?): ReferralTaskDef =
    c.state.catalog.referralTasks.firstOrNull { it.taskCode == code } ?: throw ApiError(404, "任务不存在")

private fun Routes.referralApi() {
    on("cpa/referral/taskState") { c -> taskState(c, c.me) }
    on("cpa/referral/adCompletion") { c ->
        val u = c.me
        val transId = c.body.str("transId")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少广告标识")
        val task = c.state.catalog.referralTasks.first { it.requiredAdCount > 0 }
        val p = progress(c, u, task.taskCode)
        // A replayed ad id and ads beyond the requirement leave the count as it is
        if (c.state.misc.usedTransIds.add(transId) && p.status == "TODO") {
            p.completedAdCount = minOf(p.completedAdCount + 1, task.requiredAdCount)
            if (p.completedAdCount >= task.requiredAdCount) p.status = "PENDING_CLAIM"
        }
        taskState(c, u)
    }
    on("cpa/referral/submit") { c ->
        val u = c.me
        val task = taskDef(c, c.body.str("taskCode"))
        if (task.requiredAdCount > 0) throw ApiError(400, "该任务需观看视频完成")
        val p = progress(c, u, task.taskCode)
        if (p.status != "TODO" && p.status != "REJECTED") throw ApiError(400, "任务已提交")
        val urls = c.body.get("imageUrls")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        if (urls.isEmpty()) throw ApiError(400, "请上传截图")
        // Screenshots must be this user's own uploads for this task
        urls.forEach { url ->
            val file = c.state.data.files[url.substringAfter("/files/", "")]
            if (file == null || file.userId != u.id || file.taskCode != task.taskCode) throw ApiError(400, "截图未上传成功，请重新上传")
        }
        p.imageUrls = urls
        p.status = if (c.state.misc.referralAutoApprove) "PENDING_CLAIM" else "PENDING_REVIEW"
        taskState(c, u)
    }
    on("cpa/referral/claim") { c ->
        val u = c.me
        val task = taskDef(c, c.body.str("taskCode"))
        val p = progress(c, u, task.taskCode)
        when (p.status) {
            "CLAIMED" -> throw ApiError(400, "奖励已领取")
            "PENDING_REVIEW" -> throw ApiError(400, "审核中，暂不能领取")
            "PENDING_CLAIM" -> Unit
            else -> throw ApiError(400, "任务未完成")
        }
        p.status = "CLAIMED"
        u.changeCoins(task.rewardCoinAmount, "REFERRAL_TASK", "心动任务奖励", task.taskCode, "心动任务")
        mapOf("taskCode" to task.taskCode, "rewardCoin" to task.rewardCoinAmount)
    }
}

// ── Lucky wheel (ActivityApiService) ────────────────

private fun Routes.luckyWheelApi() {
    on("activity/luckyWheel/info") { c ->
        val u = c.me
        val wheel = c.state.catalog.luckyWheel
        val used = c.state.misc.wheelSpins[u.id to today] ?: 0
        mapOf(
            "prizes" to wheel.prizes.map { mapOf("prizeId" to it.prizeId, "name" to it.name, "rewardCoin" to it.rewardCoin) },
            "remainingSpins" to maxOf(0, wheel.dailySpins - used)
        )
    }
    on("activity/luckyWheel/spin") { c ->
        val u = c.me
        val wheel = c.state.catalog.luckyWheel
        // Paid by a reward ad: the app reported a reward ad of this group closed after its reward (ad/syncAdRecord)
        val groupId = c.body.str("groupId")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "请先观看视频")
        if (c.rewardAdsWatched(groupId) == 0) {
            throw ApiError(601, "请先观看视频")
        }
        val key = u.id to today
        val used = c.state.misc.wheelSpins[key] ?: 0
        if (used >= wheel.dailySpins) throw ApiError(400, "今日抽奖次数已用完")
        if (!c.state.misc.usedTransIds.add(groupId)) throw ApiError(400, "该视频已抽过奖")
        // A weighted draw, seeded by the user and the spin number so a run can be repeated
        var roll = Random(u.id * 1009 + used + today.toEpochDay()).nextInt(wheel.prizes.sumOf { it.weight })
        val prize = wheel.prizes.first { p -> (roll < p.weight).also { roll -= p.weight } }
        c.state.misc.wheelSpins[key] = used + 1
        u.changeCoins(prize.rewardCoin, "LUCKY_WHEEL", "幸运转盘", "PRIZE_${prize.prizeId}", "幸运转盘·${prize.name}")
        mapOf(
            "prizeId" to prize.prizeId, "prizeName" to prize.name, "rewardCoin" to prize.rewardCoin,
            "remainingSpins" to wheel.dailySpins - used - 1, "totalCoin" to u.coins
        )
    }
}

// ── Adventure (ActivityApiService) ──────────────────

private fun adventureStatus(c: Call, u: User): Map<String, Any?> {
    val plan = c.state.catalog.adventure
    val run = c.state.misc.adventures[u.id]
    val now = System.currentTimeMillis()
    return mapOf(
        "aiRequired" to plan.aiRequired, "aiLimit" to plan.aiLimit,
        "friendRequired" to plan.friendRequired, "friendLimit" to plan.friendLimit,
        "roleIds" to run?.roleIds.orEmpty(), "friendIds" to run?.friendIds.orEmpty(),
        "stages" to plan.stages.map { st ->
            val end = run?.endTimes?.get(st.stageId)
            val status = when {
                run == null || end == null -> "LOCKED"
                st.stageId in run.claimed -> "CLAIMED"
                end <= now -> "CLAIMABLE"
                else -> "RUNNING"
            }
            mapOf("stageId" to st.stageId, "name" to st.name, "rewardCoin" to st.rewardCoin, "endTime" to end, "status" to status)
        }
    )
}

private fun checkTeam(count: Int, required: Boolean, limit: Int, kind: String) {
    val ok = when {
        required && limit > 0 -> count == limit
        required -> count > 0
        else -> limit <= 0 || count <= limit
    }
    if (!ok) throw ApiError(400, "请选择${limit}位${kind}组成冒险小队")
}

private fun Routes.adventureApi() {
    on("activity/adventure/status") { c -> adventureStatus(c, c.me) }
    on("activity/adventure/start") { c ->
        val u = c.me
        val plan = c.state.catalog.adventure
        if (c.state.misc.adventures[u.id] != null) throw ApiError(400, "历练进行中")
        val roleIds = c.body.get("roleIds")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        val friendIds = c.body.get("friendIds")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        if (roleIds.isEmpty() && friendIds.isEmpty()) throw ApiError(400, "请先选择伙伴")
        checkTeam(roleIds.size, plan.aiRequired, plan.aiLimit, "AI角色")
        checkTeam(friendIds.size, plan.friendRequired, plan.friendLimit, "好友")
        // Friends must be users who bound this user's invite code
        val invited = c.state.users.filter { it.boundInviteCode == u.inviteCode }.map { it.id.toString() }
        if (friendIds.any { it !in invited }) throw ApiError(400, "只能选择你邀请的好友")
        val first = plan.stages.firstOrNull() ?: throw ApiError(400, "暂无历练")
        c.state.misc.adventures[u.id] = AdventureRun(roleIds, friendIds).apply {
            endTimes[first.stageId] = System.currentTimeMillis() + first.minutes * 60_000L
        }
        adventureStatus(c, u)
    }
    on("activity/adventure/claim") { c ->
        val u = c.me
        val plan = c.state.catalog.adventure
        val run = c.state.misc.adventures[u.id] ?: throw ApiError(400, "请先组队开始历练")
        val stageId = c.body.str("stageId")?.toDoubleOrNull()?.toLong()
        val index = plan.stages.indexOfFirst { it.stageId == stageId }
        val stage = plan.stages.getOrNull(index) ?: throw ApiError(404, "历练阶段不存在")
        val end = run.endTimes[stage.stageId] ?: throw ApiError(400, "该阶段尚未开始")
        if (stage.stageId in run.claimed) throw ApiError(400, "奖励已领取")
        if (end > System.currentTimeMillis()) throw ApiError(400, "历练尚未结束")
        run.claimed += stage.stageId
        u.changeCoins(stage.rewardCoin, "ADVENTURE", "历练奖励", "STAGE_${stage.stageId}", "历练·${stage.name}")
        // The next stage sets out as this one is claimed
        plan.stages.getOrNull(index + 1)?.let { next -> run.endTimes[next.stageId] = System.currentTimeMillis() + next.minutes * 60_000L }
        mapOf("stageId" to stage.stageId, "rewardCoin" to stage.rewardCoin)
    }
}
