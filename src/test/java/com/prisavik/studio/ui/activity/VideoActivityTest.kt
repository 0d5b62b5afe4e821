/*
 * Checks the classroom screen. Categories and videos load from the server, and tapping a category
 * filters the videos. Tapping a video starts the player with its URL, title and orientation, plus
 * the minimum watch time when one was passed in, and the server records the viewer.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("classroom-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /**
     * Measures and lays out at 1080×1920, so that child rows exist. It then reads the given text
     * view from each visible row.
     */
    private fun RecyclerView.texts(id: Int): List<String> {
        measure(1080, 1920)
        layout(0, 0, 1080, 1920)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    @Test
    fun theClassroomListsVideosByCategoryAndPlaysOne() {
        val page = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        // pass(50) in the predicate moves time forward on every poll, so delayed work can finish;
        // the expected count is four categories.
        waitUntil("the categories") { pass(50); page.binding.categoryRv.adapter!!.itemCount == 4 }
        assertEquals(listOf("全部", "新手入门", "聊天技巧", "赚心动币"), page.binding.categoryRv.texts(R.id.name))
        waitUntil("all videos") { pass(50); page.binding.recyclerView.adapter!!.itemCount == 4 }
        assertEquals("1280人在学", page.binding.recyclerView.texts(R.id.score)[0])
        // 没人看过的不显示人数
        assertEquals("", page.binding.recyclerView.texts(R.id.score)[3])

        // Child 2 is the third category, 聊天技巧; the texts() call above laid it out, so it can be
        // clicked.
        page.binding.categoryRv.getChildAt(2).performClick()
        waitUntil("the chat-skill videos") { pass(50); page.binding.recyclerView.adapter!!.itemCount == 1 }
        assertEquals(listOf("让对话更有温度"), page.binding.recyclerView.texts(R.id.title))

        page.binding.recyclerView.getChildAt(0).performClick()
        val play = waitForStart(page)
        assertEquals(VideoPlayActivity::class.java.name, play.component?.className)
        // The URL is server.baseUrl plus the clip path; id 201 here matches the viewer set checked
        // below.
        assertEquals("${server.baseUrl}video/classroom_201.wav", play.getStringExtra("video_url"))
        assertEquals("让对话更有温度", play.getStringExtra("video_title"))
        // Orientation 2 is passed on unchanged; the player test shows that 2 locks landscape.
        assertEquals(2, play.getIntExtra("video_orientation", 0))
        // orEmpty() makes a video with no recorded viewers fail the check instead of throwing.
        assertTrue(user.id in synchronized(server.state) { server.state.data.videoViewers[201L].orEmpty() })
    }

    @Test
    fun theMinimumWatchTimeGoesOnToThePlayer() {
        val intent = android.content.Intent(context, VideoActivity::class.java).putExtra(VideoActivity.EXTRA_MIN_WATCH_SECONDS, 30)
        val page = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        waitUntil("all videos") { pass(50); page.binding.recyclerView.adapter!!.itemCount == 4 }
        // Called only for its layout pass, so that getChildAt(0) returns a row.
        page.binding.recyclerView.texts(R.id.title)
        page.binding.recyclerView.getChildAt(0).performClick()
        val play = waitForStart(page)
        assertEquals(30, play.getIntExtra(VideoActivity.EXTRA_MIN_WATCH_SECONDS, 0))
        // With no category chosen, the first row is video 101.
        assertEquals("${server.baseUrl}video/classroom_101.wav", play.getStringExtra("video_url"))
    }
}
