/*
 * Starts the player directly with the extras the classroom screen passes. It checks that
 * orientation 2 locks landscape. After the 2 s minimum, the server's watch seconds for this user's
 * classroom task must reach 2, and the countdown view must be gone.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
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

@RunWith(RobolectricTestRunner::class)
class VideoPlayActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("M-video-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun watchingForTheMinimumTimeReportsTheClassroomTask() {
        val intent = Intent(context, VideoPlayActivity::class.java)
            // The clip the stand-in serves for the video, as the classroom hands it on
            .putExtra("video_url", "${server.baseUrl}video/classroom_101.wav")
            .putExtra("video_title", "三分钟认识心动次元")
            .putExtra("min_watch_seconds", 2)
            .putExtra("video_orientation", 2)
        val activity = Robolectric.buildActivity(VideoPlayActivity::class.java, intent).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        // The count is keyed by the pair of user id and classroom task type; a missing entry
        // counts as 0.
        waitUntil("two watched seconds to reach the server") {
            (server.state.data.watchSeconds[user.id to VideoPlayActivity.TASK_TYPE_CLASSROOM] ?: 0) >= 2
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvCountdown).visibility)
    }
}
