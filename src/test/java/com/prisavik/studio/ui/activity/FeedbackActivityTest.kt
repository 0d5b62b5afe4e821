/*
 * Checks the feedback form against the server's stored feedback. A complete submit is stored as
 * one `Feedback` and closes the page. An empty field is named in a toast and nothing is sent. A
 * rejected submit keeps the page open for a retry. `open` builds the page and fills its three
 * fields before any tap.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import server.Feedback

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("feedback-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    private fun open(people: String, scene: String, celebrity: String): FeedbackActivity =
        Robolectric.buildActivity(FeedbackActivity::class.java).setup().get().apply {
            binding.people.setText(people)
            binding.scene.setText(scene)
            binding.halloffame.setText(celebrity)
        }

    @Test
    fun aSubmitReachesTheServerAndClosesThePage() {
        // The first field has spaces around it. The stored record shows they are trimmed before
        // sending.
        val page = open(" 温柔学姐 ", "图书馆", "李白")
        page.binding.sure.performClick()
        waitUntil("the page to close") { page.isFinishing }
        assertEquals(listOf(Feedback(user.id, "温柔学姐", "图书馆", "李白")), synchronized(server.state) { server.state.data.feedbacks.toList() })
        // The toast is read only after a short pass, once the page has started to close.
        pass(100)
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theFirstEmptyFieldIsNamedAndNothingIsSent() {
        // Scene holds only spaces and celebrity is empty. The toast names the scene, the first of
        // the two in order, so blank text counts as empty.
        val page = open("温柔学姐", "   ", "")
        page.binding.sure.performClick()
        pass(300)
        assertEquals("请输入您想要的场景", ShadowToast.getTextOfLatestToast())
        assertTrue(synchronized(server.state) { server.state.data.feedbacks.isEmpty() })
        assertFalse(page.isFinishing)
    }

    @Test
    fun aFailedSubmitKeepsThePageOpenForARetry() {
        val page = open("温柔学姐", "图书馆", "李白")
        // 登录失效：服务端答 401
        SpUtil.putString(context, "TOKEN", "expired")
        page.binding.sure.performClick()
        // A fixed pass is used because a failure leaves no condition to wait for. The page must
        // still be open with nothing stored.
        pass(1500)
        assertFalse(page.isFinishing)
        assertTrue(synchronized(server.state) { server.state.data.feedbacks.isEmpty() })

        // With a valid token again, the same page submits and closes, and exactly one record is
        // stored.
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        page.binding.sure.performClick()
        waitUntil("the page to close") { page.isFinishing }
        assertEquals(1, synchronized(server.state) { server.state.data.feedbacks.size })
    }
}
