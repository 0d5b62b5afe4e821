/*
 * Follows the new-user gift offer through NewUserGiftManage with a freshly logged-in user. The
 * first test shows the popup from a plain host activity and taps its button. It checks that the
 * intent to VipPayActivity carries price id 201 and source giftNewUser. It then destroys the pay
 * screen unpaid and expects a false result in GiftPayResultHolder, no purchased flag, and a
 * behaviour report holding "fail". The second test seeds a paid gift order on the server and
 * expects the purchasable check to answer false and store the purchased flag.
 */
package com.prisavik.studio.manage

import android.app.Activity
import android.content.Context
import android.view.View
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.activity.VipPayActivity
import com.prisavik.studio.ui.dialog.NewUserGiftDialog
import org.junit.Assert.assertEquals
import server.Order as StubOrder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NewUserGiftManageTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("B-gift-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun giftPopupLeadsToTheCheckoutAndLeavingUnpaidReportsFailure() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        NewUserGiftManage.showGiftDialogIfPurchasable(host, NewUserGiftManage.DETAIL_FIRST_ENTER)
        waitUntil("the gift popup") { ShadowDialog.getLatestDialog() is NewUserGiftDialog && NewUserGiftManage.isGiftPopupShowing() }
        // Each shown popup bumps the stored show count, which starts at 0 for a fresh user.
        assertEquals(1, SpUtil.getInt(context, "key_new_user_gift_show_count", 0))

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button).performClick()
        val toPay = waitForStart(host)
        assertEquals(VipPayActivity::class.java.name, toPay.component?.className)
        assertEquals("201", toPay.getStringExtra("priceId"))
        assertEquals("giftNewUser", toPay.getStringExtra("purchaseSource"))

        val pay = Robolectric.buildActivity(VipPayActivity::class.java, toPay).setup()
        // Leaving the pay screen without paying is what reports the failure.
        pay.pause().stop().destroy()
        assertEquals(false, GiftPayResultHolder.result.value)
        assertFalse(SpUtil.getBoolean(context, "key_new_user_gift_purchased", false))
        // The report reaches the server asynchronously, so the test polls for it under the server
        // state's lock.
        waitUntil("the pay result report") {
            synchronized(server.state) { server.state.behaviours.any { it.values.contains("fail") } }
        }
    }

    @Test
    fun boughtGiftIsNotOfferedAgain() {
        synchronized(server.state) {
            // A paid order with source giftNewUser and price id 201 for this user makes the gift
            // count as already bought.
            server.state.pay.orders += StubOrder("V5X", user.id, "MEMBER", 201, "新人礼包", 6.0, "ALIPAY_APP", "giftNewUser", null, 0L)
                .also { it.paid = true }
        }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var decided: Boolean? = null
        // The second lambda is left empty; only the decision callback is watched.
        NewUserGiftManage.checkNewUserGiftPurchasable(host, { decided = it }) { }
        waitUntil("the decision") { decided != null }
        assertFalse(decided!!)
        assertTrue(SpUtil.getBoolean(context, "key_new_user_gift_purchased", false))
    }
}
