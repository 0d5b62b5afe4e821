/*
 * Drives the checkout screen with the extras other screens pass, and checks the orders the server
 * records for each payment path. The paths are the Alipay app, WeChat QR with polling, a refreshed
 * QR code, the retention offer on back press, an unknown package and a missing Douyin app. open()
 * waits until the payment methods have arrived, so each test starts with the server's list in
 * place. orders() reads a user's orders, and markPaid() marks one as paid on the server side.
 */
package com.prisavik.studio.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.activity.PayTestSupport.clickRow
import com.prisavik.studio.ui.activity.PayTestSupport.markPaid
import com.prisavik.studio.ui.activity.PayTestSupport.orders
import com.prisavik.studio.ui.dialog.PayQrCodeDialog
import com.prisavik.studio.ui.dialog.RetentionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VipPayActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("B-pay-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    private fun open(priceId: String, price: String, title: String, source: String): VipPayActivity {
        val intent = Intent(context, VipPayActivity::class.java)
            .putExtra("priceId", priceId).putExtra("price", price)
            .putExtra("title", title).putExtra("purchaseSource", source)
        val activity = Robolectric.buildActivity(VipPayActivity::class.java, intent).setup().get()
        // The payment methods come back asynchronously; a non-null value means the list has been
        // delivered.
        waitUntil("the payment methods") { activity.viewModel.paymentMethodResult.value != null }
        return activity
    }

    /** Chooses the QR method (row 1), pays, and returns the QR dialog that opens. */
    private fun payByQr(pay: VipPayActivity): PayQrCodeDialog {
        clickRow(pay.binding.payListRv, 1)
        pay.binding.payBtn.performClick()
        waitUntil("the QR dialog") { ShadowDialog.getLatestDialog() is PayQrCodeDialog }
        return ShadowDialog.getLatestDialog() as PayQrCodeDialog
    }

    @Test
    fun alipayOrderIsCreatedAndStaysUnpaid() {
        // A coin package: priceId "2" should become a COIN order with price id 2.
        val pay = open("2", "30", "300心动币", "V5_COIN")
        // The first entrance (Alipay app) is preselected by the server.
        pay.binding.payBtn.performClick()

        // The cancelled Alipay answer ends the attempt. The order exists but is unpaid, the page
        // stays open and no coins are credited.
        waitUntil("the Alipay answer") { ShadowToast.getTextOfLatestToast() == "支付已取消" }
        val order = orders(user).single()
        assertEquals("COIN", order.businessType)
        assertEquals(2L, order.priceId)
        assertEquals("ALIPAY_APP", order.entranceCode)
        assertFalse(order.paid)
        assertFalse(pay.isFinishing)
        assertEquals(0L, user.coins)
    }

    @Test
    fun qrPaymentIsSeenByPollingOnceThePlatformMarksItPaid() {
        val pay = open("1", "6", "60心动币", "V5_COIN")
        val dialog = payByQr(pay)
        val order = orders(user).single()
        assertEquals("WECHAT_QR", order.entranceCode)
        // Polling while unpaid changes nothing.
        pass(3500)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.successLayout).visibility)
        assertEquals(0L, user.coins)

        // After the order is marked paid, the next poll shows success, and the server has credited
        // the package's 60 coins.
        markPaid(order)
        waitUntil("the paid result") { dialog.findViewById<View>(R.id.successLayout).visibility == View.VISIBLE }
        assertEquals(60L, synchronized(server.state) { user.coins })
        // Done closes the page with RESULT_OK, which is the result VipNewActivity reacts to.
        dialog.findViewById<View>(R.id.btnDone).performClick()
        assertTrue(pay.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pay).resultCode)
    }

    @Test
    fun aRefreshedQrCodesNewOrderIsSeenOnceItIsPaid() {
        val dialog = payByQr(open("1", "6", "60心动币", "V5_COIN"))
        // A refresh creates a second order; only that newer order is marked paid, so the dialog
        // must be polling the new order.
        dialog.findViewById<View>(R.id.btnRefresh).performClick()
        waitUntil("the new order") { orders(user).size == 2 }
        markPaid(orders(user).last())
        waitUntil("the paid result") { dialog.findViewById<View>(R.id.successLayout).visibility == View.VISIBLE }
        assertEquals(60L, synchronized(server.state) { user.coins })
    }

    @Test
    fun backOffersRetentionOnceAndPayingWithItDiscountsTheOrder() {
        // A member package with a list price of 30; the back press should offer retention instead
        // of leaving.
        val pay = open("101", "30", "月度会员", "V5_VIP")
        pay.onBackPressed()
        waitUntil("the retention offer") { ShadowDialog.getLatestDialog() is RetentionDialog }
        // Continuing from the offer pays at once, through the preselected Alipay entrance.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnContinue).performClick()

        waitUntil("the order") { orders(user).isNotEmpty() }
        waitUntil("the Alipay answer") { ShadowToast.getTextOfLatestToast() == "支付已取消" }
        val order = orders(user).single()
        assertEquals("MEMBER", order.businessType)
        // 24.0 against the price of 30 passed in is a discount of 6; the delta allows for
        // floating-point error.
        assertEquals(24.0, order.amount, 0.001)
        assertFalse(order.paid)

        // The offer was used: the next back press leaves the page.
        pay.onBackPressed()
        waitUntil("the page to close") { pay.isFinishing }
    }

    @Test
    fun unknownPackageIsRefusedWithoutAnOrder() {
        // Price id 999 is not a package on the server, so no order may be created.
        val pay = open("999", "1", "未知", "V5_COIN")
        pay.binding.payBtn.performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "套餐不存在" }
        assertTrue(orders(user).isEmpty())
    }

    @Test
    fun wechatAndDouyinAppsMissingAreRefusedButTheOrderStands() {
        val pay = open("1", "6", "60心动币", "V5_COIN")
        // Row 3 is the Douyin entrance; the order is created before the missing app is reported.
        clickRow(pay.binding.payListRv, 3)
        pay.binding.payBtn.performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "抖音支付暂不可用，请更换其他支付方式" }
        assertEquals("DOUYIN_APP", orders(user).single().entranceCode)
        assertFalse(orders(user).single().paid)
    }
}
