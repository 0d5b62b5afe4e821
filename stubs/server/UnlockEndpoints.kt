/*
 * Stand-in for the app's backend server: the V5 unlock (UnlockApiService: query, complete) and the
 * coin packages (CoinApiService.packages); the coin balance is in DataEndpoints.kt.
 * A query opens an operation with its own ad group; completing it by AD counts the reward ads
 * closed after their reward under that group (ad/syncAdRecord), by COIN takes the cost from the
 * user's coins. What an unlock point asks for comes from the catalogue's unlockPoints.
 */
package server

import java.util.UUID

/** One unlock attempt of a user on a point and resource, opened by v5/unlock/query */
class UnlockOperation(
    val id: String,
    val userId: Long,
    val businessCode: String,
    val resourceId: String,
    val groupId: String,
    val requiredAdCount: Int,
    val coinCost: Long
) {
    var unlocked = false
    var method: String? = null
    var adClaims = 0
}

/**
 * Each AD completion follows one reward ad, whose records the app sends alongside it, so they may
 * arrive in either order: a completion waits up to 3 s, letting other requests take the state lock
 * meanwhile (called holding it), until the group has a closed ad on record for every AD completion
 * claimed so far.
 */
private fun Call.awaitRewardAds(op: UnlockOperation): Int {
    val until = System.currentTimeMillis() + 3_000
    op.adClaims++
    var watched = rewardAdsWatched(op.groupId)
    while (watched < op.adClaims && System.currentTimeMillis() < until) {
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        (state as java.lang.Object).wait(50)
        watched = rewardAdsWatched(op.groupId)
    }
    return watched
}

fun Routes.unlockApi() {
    on("v5/unlock/query") { c ->
        val u = c.me
        val code = c.body.str("businessCode")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少解锁点")
        val resourceId = c.body.str("resourceId").orEmpty()
        val done = c.state.unlockOperations.firstOrNull {
            it.unlocked && it.userId == u.id && it.businessCode == code && it.resourceId == resourceId
        }
        if (done != null) {
            return@on mapOf("unlocked" to true, "operationId" to done.id, "groupId" to done.groupId, "options" to emptyList<Any>())
        }
        val point = c.state.catalog.unlockPoints.firstOrNull { it.code == code }
            ?: UnlockPoint(code, c.state.config.unlockAdCount, c.state.config.unlockCoinCost)
        val op = UnlockOperation(
            id = "op_" + UUID.randomUUID().toString().replace("-", ""),
            userId = u.id,
            businessCode = code,
            resourceId = resourceId,
            groupId = "grp_" + UUID.randomUUID().toString().replace("-", ""),
            requiredAdCount = point.adCount,
            coinCost = point.coinCost
        )
        c.state.unlockOperations += op
        val options = mutableListOf<Map<String, Any?>>()
        if (op.requiredAdCount > 0) {
            options += mapOf(
                "methodCode" to "AD", "optionCode" to "AD_${op.requiredAdCount}", "enabled" to true,
                "adRequiredCount" to op.requiredAdCount
            )
        }
        if (op.coinCost > 0) {
            val enough = u.coins >= op.coinCost
            options += mapOf(
                "methodCode" to "COIN", "optionCode" to "COIN_${op.coinCost}", "enabled" to enough,
                "disabledReasonCode" to (if (enough) null else "COIN_INSUFFICIENT"), "coinCost" to op.coinCost
            )
        }
        mapOf(
            "unlocked" to false, "operationId" to op.id, "groupId" to op.groupId,
            "requiredAdCount" to op.requiredAdCount, "options" to options
        )
    }
    on("v5/unlock/complete") { c ->
        val u = c.me
        val op = c.state.unlockOperations.firstOrNull { it.id == c.body.str("operationId") && it.userId == u.id }
            ?: throw ApiError(404, "解锁操作不存在")
        if (op.businessCode != c.body.str("businessCode")) throw ApiError(400, "解锁点不符")
        val claimsAd = !op.unlocked && c.body.str("methodCode") == "AD"
        val watched = if (claimsAd) c.awaitRewardAds(op) else c.rewardAdsWatched(op.groupId)
        if (!op.unlocked) {
            when (c.body.str("methodCode")) {
                "AD" -> {
                    if (op.requiredAdCount <= 0) throw ApiError(400, "该解锁点不支持看广告")
                    if (watched >= op.requiredAdCount) {
                        op.unlocked = true
                        op.method = "AD"
                    }
                }
                "COIN" -> {
                    if (op.coinCost <= 0) throw ApiError(400, "该解锁点不支持心动币")
                    if (u.coins < op.coinCost) throw ApiError(c.state.config.coinShortCode, "心动币不足")
                    u.changeCoins(-op.coinCost, "UNLOCK", "心动币解锁", op.businessCode, "解锁·${op.businessCode}")
                    op.unlocked = true
                    op.method = "COIN"
                }
                else -> throw ApiError(400, "解锁方式错误")
            }
        }
        mapOf(
            "unlocked" to op.unlocked,
            "status" to if (op.unlocked) "SUCCESS" else "IN_PROGRESS",
            "completedAdCount" to watched.coerceAtMost(op.requiredAdCount),
            "requiredAdCount" to op.requiredAdCount,
            "remainingAdCount" to (op.requiredAdCount - watched).coerceAtLeast(0)
        )
    }
    on("v5/coin/packages") { c -> c.state.catalog.coinPackages }
}
