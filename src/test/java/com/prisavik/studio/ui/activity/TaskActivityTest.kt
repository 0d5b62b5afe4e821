/*
 * Exercises two tasks on the task screen. A video task completes after three watched ads and pays
 * 50 coins when claimed. A screenshot task refuses an image over 5 MB and then submits a small
 * one. Each step goes through the server asynchronously, so the tests tap the task's button and
 * wait for its label to change.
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TaskActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Kept so the test can read the coins the server credits.
     */
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("M-task-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        // The ad SDK must be set up before the screen's ad tasks run.
        App.instance.initADSDK {}
    }

    @Test
    fun threeAdsWatchedCompleteTheVideoTaskWhoseRewardIsClaimed() {
        val activity = Robolectric.buildActivity(TaskActivity::class.java).setup().get()
        val button = activity.findViewById<TextView>(R.id.taskButton1)
        // The reward label of the first task shows that the task list has loaded.
        waitUntil("the tasks") { activity.findViewById<TextView>(R.id.taskCoin1).text.toString() == "+50心动币" }

        // Each tap plays one ad; the label counts 1/3, then 2/3, and turns to 领取 once the third ad
        // is done.
        for (watched in listOf("1/3", "2/3", "领取")) {
            button.performClick()
            waitUntil("ad progress $watched") { button.text.toString() == watched }
        }
        button.performClick()
        waitUntil("the claim") { button.text.toString() == "已完成" }
        assertEquals(50L, user.coins)
    }

    @Test
    fun anOversizedScreenshotIsRefusedAndALaterOneIsSubmitted() {
        val activity = Robolectric.buildActivity(TaskActivity::class.java).setup().get()
        val button = activity.findViewById<TextView>(R.id.taskButton2)
        waitUntil("the tasks") { button.text.toString() == "去完成" }
        // 5×1024×1024+1 = 5,242,881 bytes is one byte over the 5 MB limit, while 64 bytes is well
        // under it.
        for (size in listOf(5 * 1024 * 1024 + 1, 64)) {
            button.performClick()
            // Takes the picker intent that the tap started, and answers it with the written file's
            // Uri as RESULT_OK.
            val pick = shadowOf(activity).nextStartedActivityForResult
            val file = java.io.File(context.filesDir, "shot_$size.jpg").apply { writeBytes(ByteArray(size)) }
            shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
            // The loading dialog must be hidden again after both the refused upload and the
            // accepted one.
            waitUntil("the upload to end") { !activity.loadingDialog.isShowing }
        }
        // The refusal from the first pass is still the latest toast after the second pass.
        assertEquals("单张图片不能超过5MB", ShadowToast.getTextOfLatestToast())
        // The stand-in approves a submitted screenshot at once
        waitUntil("the submission") { button.text.toString() == "领取" }
        assertFalse(activity.loadingDialog.isShowing)
    }
}
