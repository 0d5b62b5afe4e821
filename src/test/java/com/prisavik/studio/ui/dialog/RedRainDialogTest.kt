/*
 * Robolectric tests play one red rain round and check which follow-up dialog appears for the combo
 * count the round ends with. playRound builds the dialog with 2 as its second argument, which the
 * countdown view is expected to show, opens the rain through its button and moves time past the
 * end. The listener records finish, claim and close in order. Each test then takes the latest
 * dialog shown and clicks its buttons.
 */
package com.prisavik.studio.ui.dialog

import android.app.Activity
import android.widget.TextView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.activity.RedRainComboRuleData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RedRainDialogTest {

    @Before
    fun setUp() {
        AppTestSupport.reset()
    }

    private fun playRound(rules: List<RedRainComboRuleData>, events: MutableList<String>): RedRainDialog {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = RedRainDialog(activity, 2, rules)
        dialog.tipListener = object : RedRainDialog.TipListener {
            override fun close() { events += "close" }
            override fun btnClick() {}
            // The dialog asks its host before starting. Answering at once with showRedRain starts
            // the round with no network step in between.
            override fun onStartRequest() { dialog.showRedRain() }
            override fun onFinish(comboCount: Int, rewardCoin: Int) { events += "finish $comboCount $rewardCoin" }
            override fun onClaim(comboCount: Int) { events += "claim $comboCount" }
        }
        dialog.show()
        dialog.findViewById<TextView>(R.id.openRedRian).performClick()
        assertEquals("2", dialog.findViewById<TextView>(R.id.redRainTimeNum).text.toString())
        // Passes 2.2 seconds, 200 ms beyond the 2 on the countdown, so the round has ended before
        // the dialog is returned.
        pass(2_200)
        return dialog
    }

    @Test
    fun aRoundInsideARuleOffersItsReward() {
        val events = mutableListOf<String>()
        // No taps are made, so the combo count is 0, which falls inside this rule's 0 to 5 range
        // and pays 10 coins.
        val dialog = playRound(listOf(RedRainComboRuleData(0, 5, 10)), events)
        assertEquals(listOf("finish 0 10"), events)
        val tip = ShadowDialog.getLatestDialog()
        assertTrue(tip is GlobalTipDialog)
        assertEquals("+10心动币", tip.findViewById<TextView>(R.id.tvCoin).text.toString())
        tip.findViewById<TextView>(R.id.btnLeft).performClick()
        assertEquals(listOf("finish 0 10", "claim 0"), events)
        assertFalse(tip.isShowing)
        // Claiming closes only the reward tip; the rain dialog itself stays up.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun aRoundOutsideEveryRuleShowsTheNoRewardNotice() {
        val events = mutableListOf<String>()
        // This rule starts at 1, so a round of 0 combos matches nothing and finish reports 0
        // coins.
        val dialog = playRound(listOf(RedRainComboRuleData(1, 0, 10)), events)
        assertEquals(listOf("finish 0 0"), events)
        val tip = ShadowDialog.getLatestDialog()
        assertTrue(tip is RedRainTipDialog)
        tip.findViewById<TextView>(R.id.closeBtn).performClick()
        // Closing the no-reward notice also dismisses the rain dialog and reports close to the
        // host.
        assertFalse(dialog.isShowing)
        assertEquals(listOf("finish 0 0", "close"), events)
    }
}
