/*
 * Checks FeedbackViewModel's submit path against the AppTestSupport server. A filled-in form
 * reaches the server's feedback store under the logged-in user, and an all-blank form is refused
 * with an error message.
 */
package com.prisavik.studio.viewmodel

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.Feedback

@RunWith(RobolectricTestRunner::class)
class FeedbackViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("B-feedback-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun feedbackReachesTheServer() {
        val vm = FeedbackViewModel()
        vm.submitUserFeedback("会做饭的学姐", "海边旅行", "李白")
        waitUntil("the feedback result") { vm.submitUserFeedbackResult.value != null }
        assertEquals(true, vm.submitUserFeedbackResult.value)
        // Compares the whole stored list, so there must be exactly one entry, and it must carry
        // the user's id and the three fields in order.
        assertEquals(listOf(Feedback(user.id, "会做饭的学姐", "海边旅行", "李白")), server.state.data.feedbacks)
    }

    @Test
    fun emptyFeedbackIsRefused() {
        val vm = FeedbackViewModel()
        vm.submitUserFeedback("", " ", "")
        waitUntil("the error") { vm.errorState.value != null }
        assertEquals("反馈内容不能为空", vm.errorState.value)
        // On refusal the result stays null and only errorState is set; a whitespace-only field
        // counts as empty here too.
        assertEquals(null, vm.submitUserFeedbackResult.value)
    }
}
