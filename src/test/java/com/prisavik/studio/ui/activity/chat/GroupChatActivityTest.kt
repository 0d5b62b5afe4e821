/*
 * Tests creating a group scene through CreateViewModel and chatting in GroupChatActivity,
 * including what happens once the room's free rounds run out. logIn resets app and server state,
 * logs a new user in, starts the ad SDK and clears the static App.isNoRisk and App.isVIP flags,
 * which each test then sets as it needs. unlockedCreation plants an unlocked creation operation
 * straight into server.state. roomWithoutRounds builds on it: it creates a two-character room,
 * pads the history with GROUP_FREE_ROUNDS lines before the screen opens, and returns once sending
 * is enabled. The next send then hits the limit, and the tests follow the ad, VIP and close paths
 * of the unlock dialog.
 */
package com.prisavik.studio.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.ArrearsNoticeDialog
import com.prisavik.studio.ui.dialog.ChatUnlockDialog
import com.prisavik.studio.viewmodel.square.CreateViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.ChatLine
import server.GROUP_FREE_ROUNDS
import server.UnlockOperation

@RunWith(RobolectricTestRunner::class)
class GroupChatActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("group-chat-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
        // These App flags are static and outlive a test, so both are set to false here; tests that
        // need the other value set it before opening a room.
        App.isNoRisk = false
        App.isVIP = false
    }

    /**
     * The record is added already unlocked, so its id is accepted as the unlock for a multi-scene
     * creation without any payment flow.
     */
    private fun unlockedCreation(): UnlockOperation = synchronized(server.state) {
        UnlockOperation("op-create", user.id, "AI_V5_MULTI_SCENE_CREATE", "", "grp-create", 0, 0)
            .also { it.unlocked = true; server.state.unlockOperations += it }
    }

    /**
     * Only views attached as children are read, so the list has to be measured and laid out first;
     * rows beyond the laid-out height would be missing.
     */
    private fun texts(list: RecyclerView): List<String> = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.content).text.toString()
    }

    @Test
    fun createdSceneOpensItsGroupChatWhereEachCharacterAnswers() {
        val op = unlockedCreation()
        val vm = CreateViewModel()
        vm.multiSceneCreate("周末一起去海边露营", listOf(1001, 2002), op.id, "")
        waitUntil("the new scene") { vm.multiSceneCreateResult.value != null }

        val intent = Intent(context, GroupChatActivity::class.java)
            .putExtra("roomId", vm.multiSceneCreateResult.value!!.roomId.toString())
        val activity = Robolectric.buildActivity(GroupChatActivity::class.java, intent).setup().get()
        val title = activity.findViewById<TextView>(R.id.title)
        // A non-empty title shows the room loaded, and an enabled send button is taken to mean the
        // history has arrived.
        waitUntil("the room and its history") { title.text.isNotEmpty() && activity.findViewById<TextView>(R.id.send).isEnabled }
        assertEquals("林晚晴、陆星河", title.text.toString())
        assertEquals("周末一起去海边露营", activity.findViewById<TextView>(R.id.desc).text.toString())

        activity.findViewById<TextView>(R.id.sendEt).text = "帐篷谁来搭"
        activity.findViewById<TextView>(R.id.send).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Three rows are the user's line plus one reply from each of the two characters.
        waitUntil("both replies") { list.adapter!!.itemCount == 3 }
        // The 4000-pixel height leaves room for all three rows to be laid out as children.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        val shown = texts(list)
        assertEquals("帐篷谁来搭", shown[0])
        // Each row names its speaker; the replies do not repeat the name
        assertEquals(listOf("我", "林晚晴", "陆星河"), (0..2).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() })
        // The reply is passed as the assertion message, so a failure prints what the character
        // said.
        assertTrue(shown[1], !shown[1].startsWith("【") && "帐篷谁来搭" in shown[1])
        assertTrue(shown[2], !shown[2].startsWith("【") && "帐篷谁来搭" in shown[2])
    }

    @Test
    fun creationNeedsTheUnlockAndTwoRoles() {
        val vm = CreateViewModel()
        vm.multiSceneCreate("露营", listOf(1001, 2002), "op-none", "")
        waitUntil("the refusal") { vm.multiSceneCreateError.value != null }
        // The code is read from apiException, while the refusal text is read from
        // multiSceneCreateError.
        assertEquals(603, vm.apiException.value!!.code)

        val op = unlockedCreation()
        vm.multiSceneCreate("露营", listOf(1001), op.id, "")
        // The wait checks for code 400 rather than for a non-null value, because apiException
        // still holds the 603 from the first call and would pass at once.
        waitUntil("the second refusal") { vm.apiException.value!!.code == 400 }
        assertEquals("至少选择2个角色", vm.multiSceneCreateError.value)
    }

    /** A room of two characters whose free rounds are used up, open in its group chat */
    private fun roomWithoutRounds(): GroupChatActivity {
        val vm = CreateViewModel()
        vm.multiSceneCreate("周末一起去海边露营", listOf(1001, 2002), unlockedCreation().id, "")
        waitUntil("the new scene") { vm.multiSceneCreateResult.value != null }
        // The room is padded under the lock before the screen loads it; single() holds because the
        // reset left no other rooms.
        synchronized(server.state) {
            val room = server.state.scene.rooms.single()
            repeat(GROUP_FREE_ROUNDS) { room.lines += ChatLine("old$it", null, "早上好") }
        }
        val intent = Intent(context, GroupChatActivity::class.java)
            .putExtra("roomId", vm.multiSceneCreateResult.value!!.roomId.toString())
        val activity = Robolectric.buildActivity(GroupChatActivity::class.java, intent).setup().get()
        waitUntil("the history") { activity.findViewById<TextView>(R.id.send).isEnabled }
        return activity
    }

    private fun send(activity: GroupChatActivity, words: String) {
        activity.findViewById<TextView>(R.id.sendEt).text = words
        activity.findViewById<TextView>(R.id.send).performClick()
    }

    @Test
    fun usedUpRoundsComeBackByWatchingTheUnlockAd() {
        App.isNoRisk = true
        val activity = roomWithoutRounds()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        send(activity, "还能再聊吗")
        waitUntil("the chat unlock dialog") { ShadowDialog.getLatestDialog() is ChatUnlockDialog }
        // The blocked send is not added, so the list still holds just the GROUP_FREE_ROUNDS
        // padding lines.
        assertEquals(GROUP_FREE_ROUNDS, list.adapter!!.itemCount)

        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.button1).performClick()
        waitUntil("the unlock") { ShadowToast.getTextOfLatestToast() == "已成功解锁对话次数~" }
        send(activity, "还能再聊吗")
        // Since the blocked attempt never entered the list, the resend adds exactly three rows:
        // the user's line and two replies.
        waitUntil("both replies") { list.adapter!!.itemCount == GROUP_FREE_ROUNDS + 3 }
    }

    @Test
    fun withoutNoRiskTheUnlockDialogRenewsVip() {
        val activity = roomWithoutRounds()
        send(activity, "还能再聊吗")
        waitUntil("the chat unlock dialog") { ShadowDialog.getLatestDialog() is ChatUnlockDialog }
        // With App.isNoRisk left false, the dialog opens as type 1, the one whose button leads to
        // VIP.
        assertEquals(1, (ShadowDialog.getLatestDialog() as ChatUnlockDialog).type)

        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.button1).performClick()
        // Checked with no wait, so the click has to start VipNewActivity synchronously.
        assertEquals(VipNewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun closingTheAdUnlockOffersVip() {
        App.isNoRisk = true
        val activity = roomWithoutRounds()
        send(activity, "还能再聊吗")
        waitUntil("the chat unlock dialog") { ShadowDialog.getLatestDialog() is ChatUnlockDialog }

        // Closing the unlock dialog through its back view is expected to bring up the arrears
        // notice in its place.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.back).performClick()
        val notice = ShadowDialog.getLatestDialog()
        assertTrue(notice is ArrearsNoticeDialog)
        notice.findViewById<android.view.View>(R.id.unlock).performClick()
        assertEquals(VipNewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(!notice.isShowing)
    }

    @Test
    fun vipMembersChatPastTheFreeRounds() {
        // Membership is set on the server's user, while App.isVIP stays false from logIn, so the
        // send gets past the limit because of the server-side flag.
        synchronized(server.state) { user.vip = true }
        val activity = roomWithoutRounds()
        send(activity, "还能再聊吗")
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("both replies") { list.adapter!!.itemCount == GROUP_FREE_ROUNDS + 3 }
    }
}
