/*
 * Exercises the one-to-one chat screen: the opening history, a reply to a sent message, a custom
 * role, a message the server rejects, and clearing the local history. The screen's private
 * messages list is read by reflection and copied, so assertions see a snapshot rather than the
 * live list. send tops up the user's coins and pays through the GlobalUnlockDialog each time,
 * because a send in these tests goes through that dialog. logIn resets app and server state and
 * logs in a fresh user before every test.
 */
package com.prisavik.studio.ui.activity.chat

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.api.CustomRoleCreateV5Request
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.data.repository.SquareRepository
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import server.chat
import server.chatConfig

/**
 * The one-to-one chat screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class MainChatActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("B-main-chat")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    private fun open(id: String = "1001"): MainChatActivity = Robolectric.buildActivity(
        MainChatActivity::class.java,
        Intent(context, MainChatActivity::class.java).putExtra("aiAdConfigId", id)
    ).setup().get()

    @Suppress("UNCHECKED_CAST")
    private fun MainChatActivity.messages(): List<MessageListRequest> {
        // The field is looked up by name, so renaming messages in MainChatActivity breaks every
        // test here; toList copies it so later updates on the screen don't change a list already
        // being checked.
        val f = MainChatActivity::class.java.getDeclaredField("messages")
        f.isAccessible = true
        return (f.get(this) as List<MessageListRequest>).toList()
    }

    /**
     * Returns the most recent dialog of the given type that is still showing; found is assigned
     * inside the polled lambda and read once the wait ends.
     */
    private fun <T : Dialog> waitFor(type: Class<T>): T {
        var found: T? = null
        waitUntil("a ${type.simpleName}") {
            found = ShadowDialog.getShownDialogs().filterIsInstance(type).lastOrNull { it.isShowing }
            found != null
        }
        return found!!
    }

    /** Types and sends; each message is unlocked with coins in the unlock dialog */
    private fun send(chat: MainChatActivity, text: String) {
        // The balance is reset before every send so that paying with coins does not fail for lack
        // of funds.
        synchronized(server.state) { user.coins = 1000 }
        // Unlock dialogs left from an earlier send are dismissed so waitFor can only find the one
        // this send opens.
        ShadowDialog.getShownDialogs().filterIsInstance<GlobalUnlockDialog>().forEach { it.dismiss() }
        chat.binding.messageInput.setText(text)
        chat.binding.moreMenu.performClick()
        waitFor(GlobalUnlockDialog::class.java).findViewById<TextView>(R.id.payCoin).performClick()
    }

    @Test
    fun openingShowsTheCharacterAndTheOpeningLine() {
        val chat = open()
        waitUntil("the history") { chat.messages().any { it.role == "assistant" } }
        assertEquals("林晚晴", chat.binding.name.text.toString())
        val lin = server.state.catalog.characters.first { it.id == 1001L }
        // A freshly opened chat holds three entries in this order, and the last one is the
        // character's opening remarks.
        assertEquals(listOf("system", "details", "assistant"), chat.messages().map { it.role })
        assertEquals(lin.openingRemarks, chat.messages().last().content)
    }

    @Test
    fun aSentMessageIsAnsweredByTheCharacterAndRaisesIntimacy() {
        val chat = open()
        waitUntil("the history") { chat.messages().any { it.role == "assistant" } }
        send(chat, "今天下雨了")
        // The reply is matched by its text containing the sent words, which the server's replies
        // include.
        waitUntil("the reply") { chat.messages().last().let { it.role == "assistant" && it.content!!.contains("今天下雨了") } }
        val reply = chat.messages().last().content!!
        assertTrue(reply.contains("林晚晴"))
        assertEquals("今天下雨了", chat.messages()[chat.messages().size - 2].content)
        // One answered message raises the intimacy kept under role key 1001 from nothing to 1.
        waitUntil("the intimacy") { synchronized(server.state) { user.chat.intimacy["1001"] } == 1 }
    }

    @Test
    fun aCustomRoleOpensAndAnswersAsItself() {
        val picture = "${server.baseUrl}img/own_picture.png"
        val role = CustomRoleCreateV5Request("小雨", 1, picture, picture, prompt = "你是小雨，性格爱笑", openingRemarks = "今天也要开心哦")
        // The role is created on the server through the repository first, and the id it returns is
        // the one the chat opens with.
        val chat = open(runBlocking { SquareRepository().customRoleCreateV5(role) }.id!!)
        waitUntil("the history") { chat.messages().any { it.role == "assistant" } }
        assertEquals("小雨", chat.binding.name.text.toString())
        assertEquals(picture, chat.aIDetailsData?.bgImg)
        assertEquals("今天也要开心哦", chat.messages().last().content)
        send(chat, "你好")
        // Two assistant entries are the custom opening line plus the reply to the sent message.
        waitUntil("the reply") { chat.messages().count { it.role == "assistant" } == 2 }
        assertTrue(chat.messages().last().content!!.startsWith("我是小雨。（爱笑 地看着你）"))
    }

    @Test
    fun aBouncedMessageIsRolledBack() {
        val chat = open()
        waitUntil("the history") { chat.messages().any { it.role == "assistant" } }
        val before = chat.messages().size
        send(chat, "一起去赌博")
        // The list returning to its earlier size shows the sent message was taken back out,
        // alongside the server's 602 code.
        waitUntil("the roll back") { chat.messages().size == before && chat.viewModel.apiException.value?.code == 602 }
    }

    @Test
    fun clearedMemoryFromTheSettingsEmptiesTheChat() {
        val chat = open()
        waitUntil("the history") { chat.messages().any { it.role == "assistant" } }
        send(chat, "你好")
        waitUntil("the reply") { chat.messages().count { it.role == "assistant" } == 2 }
        // clearLocalHistory is private and is called by reflection; afterwards only the system and
        // details entries remain.
        val launcher = MainChatActivity::class.java.getDeclaredMethod("clearLocalHistory").apply { isAccessible = true }
        launcher.invoke(chat)
        assertEquals(listOf("system", "details"), chat.messages().map { it.role })
    }
}
