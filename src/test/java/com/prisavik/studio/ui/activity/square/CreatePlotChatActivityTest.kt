/*
 * Tests the story setup page. A story id comes in through the "storyId" extra, and the user fills
 * role slots through AddRoleToSceneDialog. Entering the story goes through GlobalUnlockDialog
 * before PlotChatActivity is started. The first test pays with coins, follows the started intent
 * into the story chat and checks a reply from the cast. The second test checks the toasts for too
 * few roles and for a cast without the user. App.userInfo is set up front so the user's entry
 * carries the nickname that the first test reads back from slot 0.
 */
package com.prisavik.studio.ui.activity.square

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.ui.activity.chat.PlotChatActivity
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import com.prisavik.studio.ui.dialog.square.AddRoleToSceneDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CreatePlotChatActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("plot-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.userInfo = UserInfoData(id = user.id.toString(), nickname = "小满")
        App.instance.initADSDK {}
    }

    /**
     * Measures at 1080 by 4000 and returns the i'th attached child. That child matches adapter
     * position i only while nothing has scrolled and the height fits every row.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return getChildAt(i)
    }

    /**
     * T has no bound, so each match is cast to Dialog to test isShowing; gives the newest showing
     * one, or null.
     */
    private fun <T> shownDialog(type: Class<T>): T? =
        ShadowDialog.getShownDialogs().filterIsInstance(type).lastOrNull { (it as android.app.Dialog).isShowing }

    /** Opens the picker for a story slot and chooses the row'th entry (0 is the user) */
    private fun cast(slots: RecyclerView, slot: Int, row: Int) {
        // Counting pickers before the tap lets the wait see a new picker rather than one left over
        // from an earlier cast call.
        val before = ShadowDialog.getShownDialogs().filterIsInstance<AddRoleToSceneDialog>().size
        slots.row(slot).performClick()
        waitUntil("the role picker") { ShadowDialog.getShownDialogs().filterIsInstance<AddRoleToSceneDialog>().size > before }
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AddRoleToSceneDialog>().last()
        dialog.findViewById<RecyclerView>(R.id.recyclerView).row(row).performClick()
        // The picker's button confirms the chosen row into the slot.
        dialog.findViewById<View>(R.id.button).performClick()
    }

    private fun open(storyId: String) = Robolectric.buildActivity(
        CreatePlotChatActivity::class.java, Intent(context, CreatePlotChatActivity::class.java).putExtra("storyId", storyId)
    ).setup().get()

    @Test
    fun storyEnteredWithTwoRolesOpensItsStoryChat() {
        // Set to 100 so the unlock can be paid in coins; the balance after payment is checked
        // against 50 below.
        user.coins = 100
        // The first story card of the home, the square and search
        val activity = open("501")
        val slots = activity.findViewById<RecyclerView>(R.id.roleRecyclerView)
        // The story is loaded once its slot list holds three entries.
        waitUntil("the story") { slots.adapter?.itemCount == 3 }
        assertEquals("江南旧梦", activity.findViewById<TextView>(R.id.title).text.toString())

        // Slot 0 gets the user (picker row 0) and slot 1 gets the role at picker row 1.
        cast(slots, 0, 0)
        cast(slots, 1, 1)
        assertEquals("小满", slots.row(0).findViewById<TextView>(R.id.name).text.toString())
        assertEquals("林晚晴", slots.row(1).findViewById<TextView>(R.id.name).text.toString())

        activity.findViewById<View>(R.id.intoPlot).performClick()
        waitUntil("the unlock dialog") { shownDialog(GlobalUnlockDialog::class.java) != null }
        shownDialog(GlobalUnlockDialog::class.java)!!.findViewById<View>(R.id.payCoin).performClick()
        // waitForStart hands back the intent the setup page started, whose component is checked
        // next.
        val started = waitForStart(activity)
        assertEquals(PlotChatActivity::class.java.name, started.component!!.className)
        // 100 coins less the unlock leaves 50. The lock is taken because the server side updates
        // coins outside the test thread.
        assertEquals(50L, synchronized(server.state) { user.coins })

        // The story chat: its cast answers the user's words.
        val chat = Robolectric.buildActivity(PlotChatActivity::class.java, started).setup().get()
        val title = chat.findViewById<TextView>(R.id.title)
        // An enabled send button, together with a filled title, is taken as the sign that the room
        // and its history have loaded.
        waitUntil("the story room and its history") { title.text.isNotEmpty() && chat.findViewById<View>(R.id.send).isEnabled }
        assertEquals("江南旧梦", title.text.toString())
        chat.findViewById<TextView>(R.id.sendEt).text = "有人在吗"
        chat.findViewById<View>(R.id.send).performClick()
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        // Two rows means the user's message plus one reply.
        waitUntil("the reply") { list.adapter!!.itemCount == 2 }
        val reply = list.row(1).findViewById<TextView>(R.id.content).text.toString()
        // The page names the speaker; the reply does not repeat it
        assertEquals("林晚晴", list.row(1).findViewById<TextView>(R.id.name).text.toString())
        // Passing reply as the message shows the actual text if the check fails. The reply must
        // echo the user's words and must not begin with "【".
        assertTrue(reply, !reply.startsWith("【") && "有人在吗" in reply)
    }

    @Test
    fun storyNeedsTheUserAmongTwoRoles() {
        val activity = open("1")
        val slots = activity.findViewById<RecyclerView>(R.id.roleRecyclerView)
        waitUntil("the story") { slots.adapter?.itemCount == 3 }
        // Slot 0 gets picker row 1, a role and not the user, so only one role is cast and the
        // toast asks for at least two.
        cast(slots, 0, 1)
        activity.findViewById<View>(R.id.intoPlot).performClick()
        AppTestSupport.pass(40)
        assertEquals("至少选择2个角色", ShadowToast.getTextOfLatestToast())
        // With row 2 in slot 1 there are two roles, but neither is the user, so the toast changes
        // and no unlock dialog may appear.
        cast(slots, 1, 2)
        activity.findViewById<View>(R.id.intoPlot).performClick()
        AppTestSupport.pass(40)
        assertEquals("未选择用户自己", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shownDialog(GlobalUnlockDialog::class.java))
    }
}
