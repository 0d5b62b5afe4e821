/*
 * Builds NewTaskDialog from a fixed ReferralTaskStateData and checks the label each task button
 * derives from its status. It then checks that reward-ad completions move the ad task's progress
 * and reach the listener, and that "more" opens TaskActivity. The ad task is given 3 and 1, shown
 * as "1/3"; two more completions bring it to 3 of 3, and the label turns to "待领取".
 */
package com.prisavik.studio.ui.dialog

import android.app.Activity
import android.widget.TextView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.cpa.ReferralTaskData
import com.prisavik.studio.data.model.remote.cpa.ReferralTaskStateData
import com.prisavik.studio.ui.activity.TaskActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewTaskDialogTest {

    @Before
    fun setUp() {
        AppTestSupport.reset()
    }

    @Test
    fun adsWatchedCountOnTheAdTaskAndMoreOpensTheTaskPage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val state = ReferralTaskStateData(
            listOf(
                ReferralTaskData("WATCH_AD", "TODO", 50, 3, 1),
                ReferralTaskData("FOLLOW_OFFICIAL", "PENDING_REVIEW", 100),
                ReferralTaskData("RECOMMEND_COMMENT", "REJECTED", 150),
                ReferralTaskData("ORIGINAL_NOTE", "TODO", 300)
            )
        )
        val completed = mutableListOf<String>()
        val dialog = NewTaskDialog(activity, state)
        dialog.tipListener = object : NewTaskDialog.TipListener {
            override fun sure(type: Int, taskStatus: String) {}
            override fun close() {}
            override fun adComplete(eventId: String) { completed += eventId }
        }
        dialog.show()
        val adButton = dialog.findViewById<TextView>(R.id.taskButton1)
        // The ad row shows done over total: 1 of 3.
        assertEquals("1/3", adButton.text.toString())
        // PENDING_REVIEW gives "审核中" and REJECTED gives "重新提交".
        assertEquals("审核中", dialog.findViewById<TextView>(R.id.taskButton2).text.toString())
        assertEquals("重新提交", dialog.findViewById<TextView>(R.id.taskButton3).text.toString())

        // Two completions take the count from 1 to 3, the total, which changes the label.
        dialog.rewardAdComplete("ad-2")
        dialog.rewardAdComplete("ad-3")
        assertEquals("待领取", adButton.text.toString())
        // Each completion passes its event id to adComplete, in call order.
        assertEquals(listOf("ad-2", "ad-3"), completed)

        dialog.findViewById<TextView>(R.id.tv_more).performClick()
        // The "more" tap starts TaskActivity from the host activity.
        assertEquals(TaskActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
