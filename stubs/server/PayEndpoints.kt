/*
 * Stand-in for the app's backend server: coins, membership and payment (MemberApiService) and the
 * avatar frames of the backpack (CosmeticApiService v5/avatarFrame/...). Orders are created unpaid
 * and the server never marks one paid by itself: no payment platform can reach it. Only a test may
 * set Order.paid, as a payment platform's notice would; the next pay request then credits the
 * order once (coins for a coin package, VIP for a member package).
 */
package server

import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

/** A membership package, listed by its package code (e.g. "vip", "giftNewUserV42"); days of membership it buys */
data class MemberPackage(val id: Long = 0, val packageName: String = "", val price: String = "", val originalPrice: String? = null, val desc: String? = null, val days: Int = 0)

/** A payment entrance: platform alipay / wechat / douyin, scene native / h5 / qrcode */
data class PayEntrance(val entranceCode: String = "", val entranceName: String = "", val payPlatform: String = "", val payScene: String = "")

/** An avatar frame: type 0 priced (price 0: free), 1 VIP free, 2 free, 3 limited (tag), 4 VIP only */
data class AvatarFrame(val id: Long = 0, val name: String = "", val type: Int = 0, val price: Long = 0, val tag: String? = null, val imageUrl: String? = null)

class Order(
    val orderNo: String,
    val userId: Long,
    /** COIN or MEMBER */
    val businessType: String,
    val priceId: Long,
    val packageName: String,
    val amount: Double,
    val entranceCode: String,
    val purchaseSource: String,
    val jointTargetUserId: Long?,
    val createTime: Long
) {
    /** Set only by tests (the payment platform's notice); the server never sets it */
    @Volatile var paid = false
    var payTime: Long? = null
    /** Whether the coins / VIP of a paid order were given */
    var credited = false
}

class RetentionInstance(val id: Long, val userId: Long, val priceId: Long, val idempotencyKey: String) {
    /** OPEN, USED or CLOSED */
    var status = "OPEN"
}

class PayState {
    val orders = mutableListOf<Order>()
    val retentions = mutableListOf<RetentionInstance>()
    /** userId to the end of the one-hour "buy a membership, get coins" offer after a coin purchase */
    val buyGiftUntil = mutableMapOf<Long, Long>()
    /** userId to owned avatar frame ids; userId to the equipped one */
    val framesOwned = mutableMapOf<Long, MutableSet<Long>>()
    val frameEquipped = mutableMapOf<Long, Long>()
    /** (userId, requestId) to the purchase answer, for replays */
    val framePurchases = mutableMapOf<Pair<Long, String>, Map<String, Any?>>()
    var nextOrderSeq = 1L
    var nextRetentionId = 1L

    fun order(orderNo: String): Order? = orders.firstOrNull { it.orderNo == orderNo }

    fun reset() {
        orders.clear(); retentions.clear(); buyGiftUntil.clear()
        framesOwned.clear(); frameEquipped.clear(); framePurchases.clear()
        nextOrderSeq = 1L; nextRetentionId = 1L
    }
}

private const val BUY_GIFT_COINS = 100L
/** A membership that ends more than 50 years ahead is permanent, as the mine page judges it */
const val PERMANENT_MEMBER_MS = 50L * 365 * 24 * 3600 * 1000
private const val RETENTION_DISCOUNT = 0.8
private val localFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
private val fullFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

private fun localText(ms: Long, f: DateTimeFormatter): String =
    LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), serverZone).format(f)

private fun Call.memberPackage(id: Long): MemberPackage? =
    state.catalog.memberPackages.values.flatten().firstOrNull { it.id == id }

/** Gives what every paid, not yet credited order of the user buys */
private fun Call.creditPaid(u: User) {
    for (o in state.pay.orders) {
        if (o.userId != u.id || !o.paid || o.credited) continue
        o.credited = true
        val at = o.payTime ?: System.currentTimeMillis().also { o.payTime = it }
        if (o.businessType == "COIN") {
            val pkg = state.catalog.coinPackages.first { it.id == o.priceId }
            u.changeCoins(pkg.coinAmount, "RECHARGE", "充值", "COIN_PACKAGE", "购买${pkg.packageName}")
            state.pay.buyGiftUntil[u.id] = at + TimeUnit.HOURS.toMillis(1)
        } else {
            // The days bought run on from the end of a membership still running
            val from = u.vipExpireAt?.takeIf { u.vip && it > at } ?: at
            u.vipExpireAt = from + TimeUnit.DAYS.toMillis(memberPackage(o.priceId)?.days?.toLong() ?: 0)
            u.vip = true
            val until = state.pay.buyGiftUntil.remove(u.id)
            if (until != null && at <= until) u.changeCoins(BUY_GIFT_COINS, "BUY_GIFT", "开通会员赠送", "BUY_GIFT", "1小时内开通会员赠送")
        }
    }
}

fun Routes.payApi() {
    on("v5/member/packageList") { c ->
        c.state.catalog.memberPackages[c.body.str("code")].orEmpty()
    }
    on("v5/member/giftNewUser/purchaseStatus") { c ->
        val u = c.me
        val id = c.body.str("packageId")?.toLongOrNull() ?: throw ApiError(400, "缺少套餐")
        c.memberPackage(id) ?: throw ApiError(404, "套餐不存在")
        c.creditPaid(u)
        val count = c.state.pay.orders.count { it.userId == u.id && it.priceId == id && it.businessType == "MEMBER" && it.paid }
        mapOf("purchasable" to (count == 0), "purchasedCount" to count.toLong())
    }
    on("v5/pay/entranceList") { c ->
        val u = c.me
        val last = c.state.pay.orders.lastOrNull { it.userId == u.id }?.entranceCode
        val list = c.state.catalog.payEntrances
        val chosen = list.firstOrNull { it.entranceCode == last } ?: list.firstOrNull()
        list.map {
            mapOf(
                "entranceCode" to it.entranceCode, "entranceName" to it.entranceName, "title" to it.entranceName,
                "payPlatform" to it.payPlatform, "payScene" to it.payScene, "selected" to (it === chosen)
            )
        }
    }
    on("v5/member/order/create") { c ->
        val u = c.me
        val entrance = c.state.catalog.payEntrances.firstOrNull { it.entranceCode == c.body.str("entranceCode") }
            ?: throw ApiError(400, "支付方式不可用")
        val priceId = c.body.str("priceId")?.toLongOrNull() ?: 0L
        val coin = c.body.str("purchaseSource") == "V5_COIN"
        val (name, price) = if (coin) {
            val p = c.state.catalog.coinPackages.firstOrNull { it.id == priceId } ?: throw ApiError(404, "套餐不存在")
            p.packageName to p.price.toDouble()
        } else {
            val p = c.memberPackage(priceId) ?: throw ApiError(404, "套餐不存在")
            p.packageName to p.price.toDouble()
        }
        var amount = price
        c.body.str("retentionInstanceId")?.toLongOrNull()?.let { rid ->
            val r = c.state.pay.retentions.firstOrNull { it.id == rid && it.userId == u.id && it.priceId == priceId && it.status != "CLOSED" }
                ?: throw ApiError(400, "挽留优惠已失效")
            r.status = "USED"
            amount = Math.round(price * RETENTION_DISCOUNT * 100) / 100.0
        }
        val now = System.currentTimeMillis()
        val orderNo = "V5" + localText(now, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "%04d".format(c.state.pay.nextOrderSeq++)
        val order = Order(
            orderNo, u.id, if (coin) "COIN" else "MEMBER", priceId, name, amount, entrance.entranceCode,
            c.body.str("purchaseSource") ?: "", c.body.str("jointTargetUserId")?.toLongOrNull(), now
        )
        c.state.pay.orders += order
        val host = c.header("host") ?: "127.0.0.1"
        val payload = when (entrance.payScene) {
            "qrcode" -> if (entrance.payPlatform == "alipay") "https://qr.alipay.com/$orderNo" else "weixin://wxpay/bizpayurl?pr=$orderNo"
            "h5" -> "http://$host/pay/h5?orderNo=$orderNo"
            else -> when (entrance.payPlatform) {
                "alipay" -> "app_id=stub&method=alipay.trade.app.pay&out_trade_no=$orderNo&total_amount=$amount&subject=$name"
                else -> """{"orderNo":"$orderNo","amount":$amount,"subject":"$name"}"""
            }
        }
        mapOf(
            "businessType" to order.businessType, "orderNo" to orderNo, "paymentType" to entrance.payPlatform,
            "paymentPayload" to payload, "entranceCode" to entrance.entranceCode
        )
    }
    on("v5/member/order/payResult") { c ->
        val u = c.me
        val order = c.state.pay.order(c.body.str("orderNo") ?: "")?.takeIf { it.userId == u.id }
            ?: throw ApiError(404, "订单不存在")
        c.creditPaid(u)
        order.paid.toString()
    }
    on("v5/member/order/page") { c ->
        val u = c.me
        val pageNum = c.body.int("pageNum") ?: 1
        val pageSize = c.body.int("pageSize") ?: 20
        if (pageNum < 1 || pageSize < 1) throw ApiError(400, "分页参数错误")
        c.creditPaid(u)
        val mine = c.state.pay.orders.filter { it.userId == u.id }.asReversed()
        val records = mine.drop((pageNum - 1) * pageSize).take(pageSize).map { o ->
            mapOf(
                "orderNo" to o.orderNo, "packageName" to o.packageName, "amount" to o.amount,
                "orderTime" to localText(o.createTime, fullFormat), "payTime" to o.payTime?.let { localText(it, fullFormat) },
                "statusName" to if (o.paid) "已支付" else "待支付",
                "comicRechargeUserId" to (o.jointTargetUserId ?: u.id).toString()
            )
        }
        val total = mine.size.toLong()
        mapOf("records" to records, "current" to pageNum.toLong(), "total" to total, "pages" to (total + pageSize - 1) / pageSize)
    }
    on("v5/member/retention/check") { c ->
        val u = c.me
        val priceId = c.body.str("priceId")?.toLongOrNull() ?: 0L
        val key = c.body.str("idempotencyKey") ?: ""
        val pay = c.state.pay
        val replay = pay.retentions.firstOrNull { it.userId == u.id && it.idempotencyKey == key && key.isNotEmpty() }
        // One offer per member package and user, and none after it was bought
        val instance = replay ?: if (c.memberPackage(priceId) != null &&
            pay.retentions.none { it.userId == u.id && it.priceId == priceId } &&
            pay.orders.none { it.userId == u.id && it.priceId == priceId && it.paid }
        ) RetentionInstance(pay.nextRetentionId++, u.id, priceId, key).also { pay.retentions += it } else null
        mapOf("eligible" to (instance != null), "retentionInstanceId" to instance?.id)
    }
    on("v5/member/retention/close") { c ->
        val u = c.me
        val id = c.body.str("retentionInstanceId")?.toLongOrNull()
        val r = c.state.pay.retentions.firstOrNull { it.id == id && it.userId == u.id } ?: throw ApiError(404, "挽留优惠不存在")
        if (r.status == "OPEN") r.status = "CLOSED"
        true
    }
    on("v5/coin/buyGiftQualification") { c ->
        val u = c.me
        c.creditPaid(u)
        val until = c.state.pay.buyGiftUntil[u.id]?.takeIf { it > System.currentTimeMillis() }
        mapOf(
            "status" to if (until != null) "ACTIVE" else "NONE",
            "expiresAt" to until?.let { localText(it, localFormat) },
            "buyGiftCoinAmount" to BUY_GIFT_COINS
        )
    }
    avatarFrameApi()
}

private fun Call.frame(): AvatarFrame =
    state.catalog.avatarFrames.firstOrNull { it.id == body.str("id")?.toLongOrNull() } ?: throw ApiError(404, "头像框不存在")

/** The frame the user wears, while it is usable */
fun Call.equippedFrame(u: User): AvatarFrame? =
    state.catalog.avatarFrames.firstOrNull { it.id == state.pay.frameEquipped[u.id] }?.takeIf { usable(u, it) }

private fun Call.usable(u: User, f: AvatarFrame): Boolean = when (f.type) {
    1, 4 -> u.vip
    2 -> true
    0 -> f.price == 0L || f.id in state.pay.framesOwned[u.id].orEmpty()
    else -> f.id in state.pay.framesOwned[u.id].orEmpty()
}

private fun Routes.avatarFrameApi() {
    on("v5/avatarFrame/list") { c ->
        val u = c.me
        c.creditPaid(u)
        val using = c.state.pay.frameEquipped[u.id]
        c.state.catalog.avatarFrames.map { f ->
            mapOf(
                "id" to f.id, "name" to f.name, "type" to f.type, "price" to f.price, "tag" to f.tag, "imageUrl" to f.imageUrl,
                "usable" to c.usable(u, f), "using" to (f.id == using && c.usable(u, f))
            )
        }
    }
    on("v5/avatarFrame/equip") { c ->
        val u = c.me
        val f = c.frame()
        if (!c.usable(u, f)) {
            if (f.type == 1 || f.type == 4) throw ApiError(403, "开通会员后可使用")
            throw ApiError(400, "请先获取该头像框")
        }
        c.state.pay.frameEquipped[u.id] = f.id
        mapOf("id" to f.id, "equipped" to true)
    }
    on("v5/avatarFrame/unequip") { c ->
        val id = c.state.pay.frameEquipped.remove(c.me.id)
        mapOf("id" to id, "equipped" to false)
    }
    on("v5/avatarFrame/purchase") { c ->
        val u = c.me
        val f = c.frame()
        val requestId = c.body.str("requestId") ?: throw ApiError(400, "缺少请求号")
        c.state.pay.framePurchases[u.id to requestId]?.let { return@on it + ("replayed" to true) }
        if (f.type != 0 || f.price <= 0) throw ApiError(400, "该头像框不可购买")
        val owned = c.state.pay.framesOwned.getOrPut(u.id) { mutableSetOf() }
        val answer = if (f.id in owned) {
            mapOf("id" to f.id, "costCoin" to 0L, "totalCoin" to u.coins, "replayed" to true)
        } else {
            if (u.coins < f.price) throw ApiError(c.state.config.coinShortCode, "心动币不足")
            u.changeCoins(-f.price, "AVATAR_FRAME_PURCHASE", "购买头像框", "AVATAR_FRAME", "购买头像框·${f.name}")
            owned += f.id
            mapOf("id" to f.id, "costCoin" to f.price, "totalCoin" to u.coins, "replayed" to false)
        }
        c.state.pay.framePurchases[u.id to requestId] = answer
        answer
    }
}
