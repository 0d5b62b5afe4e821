/*
 * Checks the membership screen. It loads three packages, and choosing row 1 then paying starts
 * VipPayActivity with that package's price id and title. A RESULT_OK return makes the screen read
 * the member state from the server again, and the screen then shows 会员生效中.
 */
package com.prisavik.studio.ui.activity

import android.app.Activity
import android.content.Context
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.activity.PayTestSupport.clickRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VipNewActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        // The user starts as a non-member, so the later status can only come from the server.
        App.isVIP = false
        user = server.state.addUser("B-vip-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun chosenMembershipPackageIsBoughtThroughTheCheckout() {
        val vip = Robolectric.buildActivity(VipNewActivity::class.java).setup().get()
        waitUntil("the member packages") { vip.binding.recyclerView.adapter?.itemCount == 3 }
        // Row 1 is the second package, the quarterly one with price id 102.
        clickRow(vip.binding.recyclerView, 1)
        vip.binding.payBtn.performClick()

        val toPay = waitForStart(vip)
        assertEquals(VipPayActivity::class.java.name, toPay.component?.className)
        assertEquals("102", toPay.getStringExtra("priceId"))
        assertEquals("季度会员", toPay.getStringExtra("title"))

        // A paid return refreshes the member state from the server.
        synchronized(server.state) { user.vip = true }
        // The result is delivered against the intent that the screen started.
        shadowOf(vip).receiveResult(toPay, Activity.RESULT_OK, null)
        waitUntil("the member state") { vip.binding.vipStatus.text.toString() == "会员生效中" }
        assertTrue(App.isVIP())
    }
}
