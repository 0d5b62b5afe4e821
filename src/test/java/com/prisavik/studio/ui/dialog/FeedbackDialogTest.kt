/*
 * Sends feedback through FeedbackManage's dialog and checks that it reaches server.state. A
 * listener registered on FeedbackManage records the dialog's events and forwards the three field
 * texts to FeedbackViewModel. The listener is removed in finally, because it is registered on
 * FeedbackManage itself rather than on the dialog. A failed assertion would otherwise leave it in
 * place for later tests.
 */
package com.prisavik.studio.ui.dialog

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.manage.FeedbackManage
import com.prisavik.studio.viewmodel.FeedbackViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import server.Feedback

@RunWith(RobolectricTestRunner::class)
class FeedbackDialogTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        // The device label starts with "M-"; the user is created with it before the token is
        // stored.
        user = server.state.addUser("M-feedback-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun aFeedbackSentFromTheDialogReachesTheServer() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val vm = FeedbackViewModel()
        val events = mutableListOf<String>()
        val listener = object : FeedbackManage.FeedbackListener {
            override fun show() { events += "show" }
            override fun close() { events += "close" }
            override fun sure(peopleStr: String?, sceneStr: String?, halloffameStr: String?) {
                events += "sure"
                // Null fields are sent as empty strings.
                vm.submitUserFeedback(peopleStr ?: "", sceneStr ?: "", halloffameStr ?: "")
            }
        }
        FeedbackManage.addFeedbackListener(listener)
        try {
            FeedbackManage.showFeedbackDialog(activity)
            // The latest dialog is the one showFeedbackDialog just put up.
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.people).setText("古风侠客")
            dialog.findViewById<EditText>(R.id.scene).setText("雪夜客栈")
            // One field left empty: nothing is sent
            dialog.findViewById<TextView>(R.id.sure).performClick()
            // With halloffame empty, the tap neither closes the dialog nor reports sure.
            assertTrue(dialog.isShowing)
            dialog.findViewById<EditText>(R.id.halloffame).setText("苏轼")
            dialog.findViewById<TextView>(R.id.sure).performClick()

            // Waits until the view model's result holds a value, which means the request has
            // returned.
            waitUntil("the feedback result") { vm.submitUserFeedbackResult.value != null }
            // The first tap reports nothing. The second reports close and then sure, so the dialog
            // has closed before the texts are forwarded.
            assertEquals(listOf("show", "close", "sure"), events)
            // Exactly one feedback is stored, with the user's id and the three texts in field
            // order.
            assertEquals(listOf(Feedback(user.id, "古风侠客", "雪夜客栈", "苏轼")), server.state.data.feedbacks)
        } finally {
            FeedbackManage.removeFeedbackListener(listener)
        }
    }
}
