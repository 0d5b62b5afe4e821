/*
 * Drives AdventureActivity against the test server's adventure state. Each stage row is read by
 * its last TextView, which gives one status per stage in order, and the tests wait until that list
 * matches. The first test seeds chats with two roles, picks both in the team dialog and expects
 * the first stage to start a countdown of 30 minutes. The second seeds a run whose first stage has
 * already ended, claims it for 20 coins, and expects the 60-minute second stage to start.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.find
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.dialog.AdventrueAddRoleDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import server.AdventureRun
import server.ChatRecord
import server.chat
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AdventureActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("M-adventure-screen")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /** Each stage row's action text, top to bottom */
    private fun stageActions(activity: AdventureActivity): List<String> {
        val rows = activity.findViewById<LinearLayout>(R.id.stageList)
        // find collects the TextViews under a row, and the last one is taken as the row's action
        // text.
        return (0 until rows.childCount).map { i -> find(rows.getChildAt(i), TextView::class.java).last().text.toString() }
    }

    @Test
    fun aTeamPickedInTheDialogSetsOut() {
        // Two roles the user has chatted with are the ones the team dialog offers
        synchronized(server.state) {
            // Each role id gets one chat record, with ids 1 and 2, dated today.
            listOf("1001", "2001").forEachIndexed { i, id ->
                user.chat.records += ChatRecord(i + 1L, id, "你好", "你好呀", LocalDate.now())
            }
        }
        val activity = Robolectric.buildActivity(AdventureActivity::class.java).setup().get()
        // All three stages wait until a team sets out.
        waitUntil("the stages") { stageActions(activity) == listOf("未开始", "未开始", "未开始") }

        activity.findViewById<TextView>(R.id.btnStart).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AdventrueAddRoleDialog
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the roles") { list.adapter?.itemCount == 2 }
        // The dialog's list is measured and laid out by hand so getChildAt has rows to click.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        (0 until 2).forEach { list.getChildAt(it).performClick() }
        dialog.findViewById<TextView>(R.id.btnConfirm).performClick()

        // Once the team sets out, the countdown may already have ticked once, so 00:30:00 and
        // 00:29:59 are both accepted below.
        waitUntil("the team to set out") { stageActions(activity) == listOf("历练中", "未开始", "未开始") }
        // The server stores the picked role ids in pick order under the user's id.
        assertEquals(listOf("1001", "2001"), server.state.misc.adventures[user.id]!!.roleIds)
        // Both picked members are AI roles, so the friend count is 0.
        assertEquals("冒险小队：2位AI角色，0位好友", activity.findViewById<TextView>(R.id.tvTeam).text.toString())
        // The first stage lasts 30 minutes
        assertTrue(activity.binding.tvCountdown.text.toString() in setOf("00:30:00", "00:29:59"))
    }

    @Test
    fun aFinishedStageIsClaimedForItsCoins() {
        // A team set out and the first stage's time has run out
        synchronized(server.state) {
            // endTimes is keyed by stage number. An end time 1 ms in the past makes stage 1
            // finished when the page loads.
            server.state.misc.adventures[user.id] = AdventureRun(listOf("1001", "2001"), emptyList()).apply {
                endTimes[1L] = System.currentTimeMillis() - 1
            }
        }
        val activity = Robolectric.buildActivity(AdventureActivity::class.java).setup().get()
        waitUntil("the finished stage") { stageActions(activity) == listOf("领取", "未开始", "未开始") }

        val rows = activity.findViewById<LinearLayout>(R.id.stageList)
        // Tapping the first row's action text claims that stage.
        find(rows.getChildAt(0), TextView::class.java).last().performClick()
        waitUntil("the claim") { stageActions(activity) == listOf("已领取", "历练中", "未开始") }
        // The claim adds 20 coins to a user who started with none.
        assertEquals(20L, user.coins)
        // The second stage (60 minutes) sets out as the first is claimed
        assertTrue(activity.binding.tvCountdown.text.toString() in setOf("01:00:00", "00:59:59"))
    }
}
