/*
 * A Robolectric test of the moments feed in FriendActivity. The setup makes character 1001 a
 * friend directly in server.state. The test posts a comment on the first moment, which has to go
 * through a reward-ad unlock. It then checks that the user's comment and the character's reply
 * both appear in the feed. waitForDialog returns the most recently shown dialog of the requested
 * type, on any page.
 */
package com.prisavik.studio.ui.activity.role

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import com.prisavik.studio.ui.dialog.MomentCommentDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FriendActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("moments-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
        // 林晚晴 已入驻朋友圈
        synchronized(server.state) { server.state.role.invite(user, server.state.catalog.characters.first { it.id == 1001L }) }
    }

    /**
     * Because the type parameter is reified, filterIsInstance can use T directly and the caller
     * passes no Class.
     */
    private inline fun <reified T : Dialog> waitForDialog(): T {
        var found: T? = null
        waitUntil("a ${T::class.java.simpleName}") {
            found = ShadowDialog.getShownDialogs().filterIsInstance<T>().lastOrNull { it.isShowing }
            found != null
        }
        return found!!
    }

    @Test
    fun aCommentOnAMomentAppearsInTheFeed() {
        val activity = Robolectric.buildActivity(FriendActivity::class.java).setup().get()
        val list = activity.binding.recyclerView
        // Each poll lets pending work run before it counts the rows. The feed is ready when it has
        // two rows.
        waitUntil("the feed") { pass(50); list.childCount == 2 }
        assertEquals(View.GONE, activity.binding.emptyLl.visibility)

        // This opens the comment dialog for the first moment in the feed.
        list.getChildAt(0).findViewById<View>(R.id.comment).performClick()
        val dialog = waitForDialog<MomentCommentDialog>()
        dialog.findViewById<EditText>(R.id.etComment).setText("照片好看")
        dialog.findViewById<View>(R.id.tvSend).performClick()
        // Sending a comment goes through an unlock, and clicking lookAds picks the reward-ad path.
        waitForDialog<GlobalUnlockDialog>().findViewById<View>(R.id.lookAds).performClick()

        waitUntil("the comment in the feed") {
            pass(50)
            // Safe calls are used because the first row may be missing while the list rebinds.
            val comments = list.getChildAt(0)?.findViewById<LinearLayout>(R.id.comments)
            comments != null && comments.childCount == 2
        }
        val comments = list.getChildAt(0).findViewById<LinearLayout>(R.id.comments)
        // The user's comment comes first, in the form nickname, then a full-width colon, then the
        // text. The character's reply comes second.
        assertEquals("${user.nickname}：照片好看", (comments.getChildAt(0) as TextView).text.toString())
        assertTrue((comments.getChildAt(1) as TextView).text.startsWith("林晚晴 回复 ${user.nickname}："))
    }
}
