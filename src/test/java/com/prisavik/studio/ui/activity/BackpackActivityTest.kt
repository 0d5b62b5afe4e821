/*
 * Drives the backpack screen through Robolectric against `server.state`, checking three frame
 * kinds: a free frame that toggles between worn and not worn, a member-only frame that sends the
 * user to the membership page, and a priced frame that is paid for with coins. Each test gets a
 * fresh logged-in user from `logIn` and opens the screen with `openBackpack`. It then selects a
 * row with `clickRow` and taps the one equip button. Finally it waits until the button label, the
 * latest toast and the server record all agree.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.activity.PayTestSupport.clickRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackpackActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        // Resets the shared test support first. Then it creates a user and stores that user's
        // token under "TOKEN", so the screen's requests run as this user and not as one left over
        // from an earlier test.
        AppTestSupport.reset()
        user = server.state.addUser("B-backpack-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    private fun openBackpack(): BackpackActivity {
        val backpack = Robolectric.buildActivity(BackpackActivity::class.java).setup().get()
        // The frames arrive asynchronously. The tests index rows 0 to 2, so this waits until all
        // five frames are in the adapter before anything is clicked.
        waitUntil("the frames") { backpack.binding.recyclerView.adapter?.itemCount == 5 }
        return backpack
    }

    @Test
    fun freeFrameCanBeEquippedAndUnequipped() {
        val backpack = openBackpack()
        // Row 0 is the free frame. Selecting it fills the detail pane, and the button offers to
        // equip it.
        clickRow(backpack.binding.recyclerView, 0)
        assertEquals("星光头像框", backpack.binding.tvDetailName.text.toString())
        assertEquals("装扮", backpack.binding.tvEquip.text.toString())

        backpack.binding.btnEquip.performClick()
        waitUntil("the frame to be worn") { backpack.binding.tvEquip.text.toString() == "取消装扮" }
        assertEquals("装扮成功", ShadowToast.getTextOfLatestToast())
        // The server keeps the worn frame per user id, and 1L is the id expected for row 0. Like
        // every read of `server.state` in these tests, it happens under the state's monitor.
        assertEquals(1L, synchronized(server.state) { server.state.pay.frameEquipped[user.id] })

        backpack.binding.btnEquip.performClick()
        waitUntil("the frame to be taken off") { backpack.binding.tvEquip.text.toString() == "装扮" }
        assertEquals("已取消装扮", ShadowToast.getTextOfLatestToast())
        // Taking the frame off removes the user's entry altogether, so the lookup gives null.
        assertNull(synchronized(server.state) { server.state.pay.frameEquipped[user.id] })
    }

    @Test
    fun vipOnlyFrameLeadsToTheMembershipPage() {
        val backpack = openBackpack()
        // Row 2 is member-only, so the button shows the membership prompt instead of an equip
        // label.
        clickRow(backpack.binding.recyclerView, 2)
        assertEquals("开通会员", backpack.binding.tvEquip.text.toString())
        backpack.binding.btnEquip.performClick()
        assertEquals(VipNewActivity::class.java.name, waitForStart(backpack).component?.className)
    }

    @Test
    fun pricedFrameIsBoughtWithCoinsOnce() {
        // Seeds 100 coins before the screen opens, so the balance is already enough for the
        // 60-coin frame in row 1.
        synchronized(server.state) { user.coins = 100 }
        val backpack = openBackpack()
        clickRow(backpack.binding.recyclerView, 1)
        assertEquals("60心动币", backpack.binding.tvDetailPrice.text.toString())
        backpack.binding.btnEquip.performClick()
        // After the purchase the button falls back to the equip label: the frame is owned but not
        // yet worn.
        waitUntil("the purchase") { backpack.binding.tvEquip.text.toString() == "装扮" }
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast())
        // 100 − 60 = 40, so the coins were charged exactly once, and the price line now reads as
        // owned.
        assertEquals(40L, synchronized(server.state) { user.coins })
        assertEquals("已拥有", backpack.binding.tvDetailPrice.text.toString())
    }
}
