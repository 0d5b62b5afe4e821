/*
 * Covers the lucky wheel screen. A spin after the ad SDK is set up shows the prize dialog, credits
 * that prize's coins and lowers today's remaining spins from 3 to 2. A spin with an ad id the
 * server never issued is refused and pays nothing. The prize is looked up in the server catalog by
 * the name the dialog shows, so the check holds for whichever prize the server picks.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.dialog.LuckyWheelPrizeDialog
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LuckyWheelActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("M-wheel-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        // The ad SDK is set up before the screen opens, so a spin can be paid by an ad.
        App.instance.initADSDK {}
    }

    @Test
    fun aSpinPaidByAnAdShowsItsPrize() {
        val activity = Robolectric.buildActivity(LuckyWheelActivity::class.java).setup().get()
        val remaining = activity.findViewById<TextView>(R.id.remainingCount)
        waitUntil("the wheel") { remaining.text.toString() == "今日剩余3次" }

        activity.findViewById<TextView>(R.id.btnSpin).performClick()
        waitUntil("the prize") { ShadowDialog.getLatestDialog() is LuckyWheelPrizeDialog }
        val prize = ShadowDialog.getLatestDialog()
        val prizeName = prize.findViewById<TextView>(R.id.prizeName).text.toString()
        val won = server.state.catalog.luckyWheel.prizes.first { it.name == prizeName }
        // The user started at 0 coins, so the balance must equal exactly the reward of the prize
        // shown.
        assertEquals(won.rewardCoin, user.coins)
        assertEquals("今日剩余2次", remaining.text.toString())
    }

    @Test
    fun aSpinWithoutAnAdIsRefused() {
        val activity = Robolectric.buildActivity(LuckyWheelActivity::class.java).setup().get()
        // Calls the view model directly with an id that no ad produced, skipping the button and
        // its ad, so the server sees a spin without a watched ad.
        activity.viewModel.luckyWheelSpin("no-such-ad")
        waitUntil("the refusal") { activity.viewModel.errorState.value != null }
        assertEquals("请先观看视频", activity.viewModel.errorState.value)
        assertEquals(0L, user.coins)
    }
}
