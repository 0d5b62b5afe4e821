/*
 * Covers submitting a shared screenshot on the post screen. The test waits for the seed plan's
 * tiers, then answers the image picker with exactly the first tier's minimum number of temporary
 * images. It submits with share text and claims the reward by tapping the new entry in the user's
 * list. The reward is checked against the first tier's coins in the server catalog.
 */
package com.prisavik.studio.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PostActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("M-seed-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun aSharedScreenshotIsSubmittedAndItsRewardClaimed() {
        val activity = Robolectric.buildActivity(PostActivity::class.java).setup().get()
        val tiers = activity.findViewById<LinearLayout>(R.id.tierList)
        waitUntil("the seed plan") { tiers.childCount > 0 }
        val tier = server.state.catalog.seedPlan.tiers.first()

        activity.findViewById<TextView>(R.id.btnPickImages).performClick()
        // The picker is a start-for-result intent that Robolectric records without running. Its
        // result is fed back below through receiveResult.
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Each file gets different bytes, with its index last, so no two screenshots are the same.
        // The files are deleted when the JVM exits.
        val shots = (1..tier.minImages).map { i ->
            File.createTempFile("shot$i", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, i.toByte())); deleteOnExit() }
        }
        val result = Intent().apply {
            data = Uri.fromFile(shots[0])
            // A single file is sent in data only. Several are also sent as ClipData, whose first
            // item repeats data's URI, as a multi-select picker returns them.
            if (shots.size > 1) {
                clipData = android.content.ClipData.newRawUri("", Uri.fromFile(shots[0]))
                    .also { clip -> shots.drop(1).forEach { clip.addItem(android.content.ClipData.Item(Uri.fromFile(it))) } }
            }
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result)
        assertEquals("已选择${tier.minImages}张截图", activity.findViewById<TextView>(R.id.imageCount).text.toString())

        activity.findViewById<EditText>(R.id.shareContent).setText("在小红书分享了我的心动角色")
        activity.findViewById<TextView>(R.id.btnSubmit).performClick()
        val mine = activity.findViewById<LinearLayout>(R.id.mineList)
        waitUntil("the submission") { mine.childCount == 1 }

        mine.getChildAt(0).performClick()
        // The user started at 0 coins, so the balance must equal the tier's reward.
        waitUntil("the reward") { user.coins == tier.rewardCoin }
    }
}
