/*
 * Covers the coin screens: the balance and packages on `CurrencyActivity`, payment through
 * `VipPayActivity`, the order list and the coin flow list. A payment never completes by itself
 * here. The pay button only leaves an unpaid order, and `markPaid` then marks an order paid, so
 * the app's result query and the server's coin credit can follow. Server figures are read from
 * `server.state` under its lock. `rowTexts` selects a row and gathers every text in it, so
 * assertions look for values without depending on the layout.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.view.View
import android.widget.TextView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.model.remote.coin.CoinFlowPageData
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.UnlockRepository
import com.prisavik.studio.ui.activity.PayTestSupport.clickRow
import com.prisavik.studio.ui.activity.PayTestSupport.markPaid
import com.prisavik.studio.ui.activity.PayTestSupport.orders
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CurrencyActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("B-currency-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    private fun rowTexts(list: androidx.recyclerview.widget.RecyclerView, position: Int): List<String> {
        clickRow(list, position)
        // `clickRow` runs first so the row has a view holder. `find` then collects every TextView
        // inside that row.
        return AppTestSupport.find(list.findViewHolderForAdapterPosition(position)!!.itemView, TextView::class.java)
            .map { it.text.toString() }
    }

    @Test
    fun choosingACoinPackageCreatesAnOrderThatStaysUnpaidAndShowsAsSuch() {
        val currency = Robolectric.buildActivity(CurrencyActivity::class.java).setup().get()
        waitUntil("the balance and packages") {
            // A new user starts with a balance of "0" and sees four packages.
            currency.binding.currencyCoin.text == "0" && currency.binding.recyclerView.adapter?.itemCount == 4
        }
        clickRow(currency.binding.recyclerView, 0)
        // The tap goes to the row's price view. It starts the payment screen with the package
        // title and "V5_COIN" as the purchase source.
        currency.binding.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.price).performClick()
        val toPay = waitForStart(currency)
        assertEquals(VipPayActivity::class.java.name, toPay.component?.className)
        assertEquals("60心动币", toPay.getStringExtra("title"))
        assertEquals("V5_COIN", toPay.getStringExtra("purchaseSource"))

        val pay = Robolectric.buildActivity(VipPayActivity::class.java, toPay).setup().get()
        waitUntil("the payment methods") { pay.viewModel.paymentMethodResult.value != null }
        pay.binding.payBtn.performClick()
        // Here the Alipay answer comes back as cancelled, so the order created by the tap stays
        // unpaid.
        waitUntil("the Alipay answer") { ShadowToast.getTextOfLatestToast() == "支付已取消" }
        assertEquals(false, orders(user).single().paid)

        val list = Robolectric.buildActivity(OrderListActivity::class.java).setup().get()
        waitUntil("the order list") { list.binding.recyclerView.adapter?.itemCount == 1 }
        val texts = rowTexts(list.binding.recyclerView, 0)
        // The unpaid order shows its title, a pending status and a price of ¥6.00, and the empty
        // view stays hidden.
        assertTrue(texts.toString(), "60心动币" in texts && "待支付" in texts && "¥6.00" in texts)
        assertEquals(View.GONE, list.binding.emptyLayout.visibility)
    }

    @Test
    fun coinFlowListsTheRechargeAndWhatAnUnlockSpent() {
        // A coin order the payment platform marked paid, then a coin unlock.
        val pay = Robolectric.buildActivity(VipPayActivity::class.java,
            android.content.Intent(context, VipPayActivity::class.java).putExtra("priceId", "2").putExtra("purchaseSource", "V5_COIN")
        ).setup().get()
        waitUntil("the payment methods") { pay.viewModel.paymentMethodResult.value != null }
        pay.binding.payBtn.performClick()
        waitUntil("the order") { orders(user).isNotEmpty() }
        markPaid(orders(user).single())
        runBlocking {
            // The app's result query sees the payment; the server gives the coins.
            assertEquals("true", ContentRepository().queryPayResult(orders(user).single().orderNo))
            val repo = UnlockRepository()
            val query = repo.unlockQuery("req-1", "CHAT_MODEL")
            // Completing an unlock needs the operation id from the query. Choosing the "COIN"
            // method with the "COIN_50" option spends 50 coins.
            repo.unlockComplete("req-1", query.operationId!!, "CHAT_MODEL", methodCode = "COIN", optionCode = "COIN_50")
        }

        val details = Robolectric.buildActivity(CurrencyDetailsActivity::class.java).setup().get()
        // Two flow entries, newest first: the unlock in row 0 and the recharge in row 1.
        waitUntil("the coin flow") { details.binding.recyclerView.adapter?.itemCount == 2 }
        val unlock = rowTexts(details.binding.recyclerView, 0)
        assertTrue(unlock.toString(), "解锁·CHAT_MODEL" in unlock && "-50" in unlock)
        val recharge = rowTexts(details.binding.recyclerView, 1)
        assertTrue(recharge.toString(), "购买300心动币" in recharge && "+300" in recharge)
        // 300 − 50 = 250.
        assertEquals(250L, synchronized(server.state) { user.coins })

        // The order was paid when the recharge came in: both times read alike, in one zone
        val list = Robolectric.buildActivity(OrderListActivity::class.java).setup().get()
        waitUntil("the order list") { list.binding.recyclerView.adapter?.itemCount == 1 }
        // Matches "yyyy-MM-dd HH", so the recharge time and the order time are compared down to
        // the hour.
        val hour = Regex("""\d{4}-\d\d-\d\d \d\d""")
        assertEquals(recharge.firstNotNullOf { hour.find(it)?.value }, rowTexts(list.binding.recyclerView, 0).firstNotNullOf { hour.find(it)?.value })
    }

    @Test
    fun aRefreshedPageWithNoRecordListEmptiesTheCoinFlow() {
        // Gives 100 coins with a recharge entry, so the flow list starts with one row.
        synchronized(server.state) { user.changeCoins(100, "RECHARGE", "充值") }
        val details = Robolectric.buildActivity(CurrencyDetailsActivity::class.java).setup().get()
        waitUntil("the coin flow") { details.binding.recyclerView.adapter?.itemCount == 1 }
        // The answer to a pull-to-refresh that leaves the record list out
        details.viewModel.coinFlowPageResult.value = CoinFlowPageData(records = null)
        assertEquals(0, details.binding.recyclerView.adapter?.itemCount)
        assertEquals(View.VISIBLE, details.binding.emptyLayout.visibility)
    }

    @Test
    fun emptyOrderListShowsTheEmptyView() {
        val list = Robolectric.buildActivity(OrderListActivity::class.java).setup().get()
        // A fresh user has no orders, so the empty view is what becomes visible.
        waitUntil("the empty view") { list.binding.emptyLayout.visibility == View.VISIBLE }
        assertEquals(0, list.binding.recyclerView.adapter?.itemCount)
    }

    @Test
    fun aPaidCoinOrderOpensTheOneHourMembershipBonus() {
        val pay = Robolectric.buildActivity(VipPayActivity::class.java,
            android.content.Intent(context, VipPayActivity::class.java).putExtra("priceId", "1").putExtra("purchaseSource", "V5_COIN")
        ).setup().get()
        waitUntil("the payment methods") { pay.viewModel.paymentMethodResult.value != null }
        pay.binding.payBtn.performClick()
        waitUntil("the order") { orders(user).isNotEmpty() }
        markPaid(orders(user).single())
        assertEquals("true", runBlocking { ContentRepository().queryPayResult(orders(user).single().orderNo) })

        val currency = Robolectric.buildActivity(CurrencyActivity::class.java).setup().get()
        waitUntil("the bonus banner") { currency.binding.buyGiftBanner.visibility == View.VISIBLE }
        assertEquals("1小时内开通会员，额外送100心动币", currency.binding.buyGiftDesc.text.toString())
        waitUntil("the balance") { currency.binding.currencyCoin.text == "60" }
        // A countdown starting with "59" shows that the one-hour bonus window has just opened.
        assertTrue(currency.binding.buyGiftCountdown.text.startsWith("59"))
    }
}
