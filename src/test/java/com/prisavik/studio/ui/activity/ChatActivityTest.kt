/*
 * Tests the chat screen for the character with ad config id "1001". It covers reward ads that
 * raise intimacy, the member video count in the membership dialog, a streamed reply to a sent
 * message, and the scene and ranking entries. `open` waits for the character's name before
 * returning. `shown` finds the newest visible dialog of a type, `watch` spots a reward ad as a
 * plain `Dialog` shown after its start action, and `bubbles` lays out the message list to read
 * what each visible row says. Intimacy and video counts are read from `server.state` under its
 * lock and compared with what the screen shows.
 */
package com.prisavik.studio.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.dialog.chat.AginUnlockDialog
import com.prisavik.studio.ui.dialog.chat.IntimacyExplanationDialog
import com.prisavik.studio.ui.dialog.chat.OpenVipDialog
import com.prisavik.studio.ui.dialog.chat.TimerDialog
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

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("O-chat-screen")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        // Initialises the ad SDK with an empty callback before any screen opens, since several
        // tests below start reward ads.
        App.instance.initADSDK {}
    }

    private fun bubbles(list: RecyclerView): List<String> {
        // A RecyclerView creates child views only after measure and layout. The tall 4000-pixel
        // layout keeps a whole exchange on screen, and rows of zero height are then dropped.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        // The system prompt's row shows nothing
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.height > 0 }
            .map { it.findViewById<TextView>(R.id.content).text.toString() }
    }

    private fun open(): ChatActivity {
        val intent = Intent(context, ChatActivity::class.java).putExtra("aiAdConfigId", "1001")
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // The name is filled in only once the character has loaded, so later taps act on a loaded
        // screen.
        waitUntil("the character") { activity.findViewById<TextView>(R.id.nameTv).text.toString() == "林晚晴" }
        return activity
    }

    private fun <T : Dialog> shown(type: Class<T>): T {
        // Returns the last showing instance of the type. This way a dialog that opens again later
        // is picked over an older instance that has already closed.
        waitUntil("a ${type.simpleName}") { ShadowDialog.getShownDialogs().any { type.isInstance(it) && it.isShowing } }
        return type.cast(ShadowDialog.getShownDialogs().last { type.isInstance(it) && it.isShowing })
    }

    /** Starts a reward ad, and watches it to its end or leaves it early with back */
    private fun watch(through: Boolean, start: () -> Unit) {
        // Dialogs counted before `start` are skipped, so only a new ad matches. The ad is told
        // apart by its class being exactly `Dialog`, unlike the app's own subclassed dialogs.
        // Cancelling stands for leaving with back. In both cases the helper returns only after the
        // ad has closed.
        val before = ShadowDialog.getShownDialogs().size
        start()
        waitUntil("the ad") { ShadowDialog.getShownDialogs().drop(before).any { it.javaClass == Dialog::class.java } }
        val ad = ShadowDialog.getShownDialogs().drop(before).first { it.javaClass == Dialog::class.java }
        if (!through) ad.cancel()
        waitUntil("the ad to close") { !ad.isShowing }
    }

    @Test
    fun eachRewardAdWatchedThroughAddsTenIntimacy() {
        val activity = open()
        // Running total used by `earns`. Each ad watched through adds 10. `earns` then waits until
        // both the server's intimacy for "1001" and the on-screen "expected/…" counter match it.
        var expected = 0
        fun earns(through: Boolean, start: () -> Unit) {
            watch(through, start)
            if (through) expected += 10
            waitUntil("intimacy $expected") { synchronized(server.state) { user.chat.intimacy["1001"] ?: 0 } == expected }
            waitUntil("intimacy $expected shown") { activity.findViewById<TextView>(R.id.intimacyNum).text.startsWith("$expected/") }
        }
        // 输入栏的看视频；看完后弹出再看一次
        earns(true) { activity.findViewById<View>(R.id.lookAds).performClick() }
        // After an ad is watched through, an again-unlock dialog opens, and its confirm button
        // starts the second ad.
        earns(true) { shown(AginUnlockDialog::class.java).findViewById<View>(R.id.sure).performClick() }
        earns(true) {
            // The third ad starts from the intimacy explanation dialog, which opens from the
            // exclamation icon.
            activity.findViewById<View>(R.id.exclamation).performClick()
            shown(IntimacyExplanationDialog::class.java).findViewById<View>(R.id.lookAds).performClick()
        }
        // The timer dialog is shown directly rather than waited for, and its confirm button starts
        // the fourth ad.
        earns(true) { activity.showTimerDialog(); shown(TimerDialog::class.java).findViewById<View>(R.id.sure).performClick() }
        // The fifth ad is cancelled, so `expected` stays at 40 and `earns` only checks that
        // nothing was added.
        earns(false) { activity.findViewById<View>(R.id.lookAds).performClick() }
        // Settling lets any late reward land before the final check: 4 watched ads × 10 = 40.
        AppTestSupport.settle()
        assertEquals(40, synchronized(server.state) { user.chat.intimacy["1001"] })
    }

    @Test
    fun eachGradeVideoWatchedCountsInTheVipDialog() {
        val activity = open()
        activity.findViewById<View>(R.id.exclamation).performClick()
        // Reaches the membership dialog through the explanation dialog.
        shown(IntimacyExplanationDialog::class.java).findViewById<View>(R.id.openVip).performClick()
        val vip = shown(OpenVipDialog::class.java)
        val list = vip.findViewById<RecyclerView>(R.id.recyclerView)
        // Row 0 exists only after a layout. Clicking it selects the first grade before the video
        // button is pressed.
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        list.getChildAt(0).performClick()
        watch(true) { vip.findViewById<View>(R.id.sure).performClick() }
        // The server counts member videos per user and grade. The first row here is the "WEEK"
        // grade, and one watched video gives 1.
        waitUntil("the video counted") { synchronized(server.state) { server.state.oldChat.vipVideos[user.id to "WEEK"] } == 1 }
        // Laying out again rebinds the row with the new count. "1/3" means one of three videos has
        // been watched.
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        assertEquals("1/3", list.getChildAt(0).findViewById<TextView>(R.id.count).text.toString())
    }

    @Test
    fun aMessageSentShowsTheStreamedReply() {
        val activity = open()

        activity.findViewById<EditText>(R.id.sendEt).setText("今天下雨了")
        activity.findViewById<TextView>(R.id.send).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The reply streams in, so this waits until two bubbles show: the sent text and the reply.
        // The reply is expected to contain both the character's name and the sent text.
        waitUntil("the reply") { bubbles(list).size == 2 }
        val (asked, reply) = bubbles(list)
        assertEquals("今天下雨了", asked)
        assertTrue(reply, "林晚晴" in reply && "今天下雨了" in reply)
    }

    @Test
    fun aTapOnTheIntimacyTitleBeforeTheCharacterArrivesDoesNotCrash() {
        // Building the screen and tapping while holding the server state's lock means the
        // character cannot have loaded yet when the intimacy title is tapped. The test passes as
        // long as nothing throws.
        synchronized(server.state) {
            val intent = Intent(context, ChatActivity::class.java).putExtra("aiAdConfigId", "1001")
            val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
            activity.findViewById<View>(R.id.intimacyTitle).performClick()
        }
    }

    @Test
    fun theSceneEntryOpensTheSceneList() {
        val intent = Intent(context, ChatActivity::class.java).putExtra("aiAdConfigId", "1001")
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // No wait for the character here: the scene entry starts the scene list on its own.
        activity.findViewById<TextView>(R.id.scene).performClick()
        assertEquals(SceneListActivity::class.java.name, waitForStart(activity).component?.className)
    }

    @Test
    fun theRankingEntryOpensTheRankingOfThisCharacterFromTheMainScreen() {
        val intent = Intent(context, ChatActivity::class.java).putExtra("aiAdConfigId", "1001")
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // The ranking entry finishes the chat screen instead of starting the ranking itself.
        activity.findViewById<View>(R.id.rank).performClick()
        assertTrue(activity.isFinishing)

        // A newly built main screen then starts the ranking, carrying the same "1001" id that the
        // chat screen was opened with.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ranking = waitForStart(main)
        assertEquals(RankingActivity::class.java.name, ranking.component?.className)
        assertEquals("1001", ranking.getStringExtra("aiAdConfigId"))
        main.finish()
    }
}
