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
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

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

    /** A playable clip: [seconds] of a 440 Hz tone as 16-bit mono PCM WAV */
    private fun clip(seconds: Int): File {
        val rate = 8000
        val pcm = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until rate * seconds) pcm.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
        val out = ByteArrayOutputStream()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + pcm.capacity()).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(pcm.capacity())
        out.write(header.array()); out.write(pcm.array())
        return File.createTempFile("clip", ".wav").apply { writeBytes(out.toByteArray()); deleteOnExit() }
    }

    @Test
    fun watchingForTheMinimumTimeReportsTheClassroomTask() {
        val intent = Intent(context, VideoPlayActivity::class.java)
            .putExtra("video_url", "file://" + clip(6).absolutePath)
            .putExtra("video_title", "三分钟认识心动次元")
            .putExtra("min_watch_seconds", 2)
            .putExtra("video_orientation", 2)
        val activity = Robolectric.buildActivity(VideoPlayActivity::class.java, intent).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        waitUntil("two watched seconds to reach the server") {
            (server.state.data.watchSeconds[user.id to VideoPlayActivity.TASK_TYPE_CLASSROOM] ?: 0) >= 2
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvCountdown).visibility)
    }
}
