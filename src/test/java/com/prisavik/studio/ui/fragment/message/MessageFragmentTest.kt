/*
 * Drives the main screen's messages tab in Robolectric against server.state. Each test seeds
 * server.state, opens MainActivity, switches to the messages tab and waits until the fragment's
 * views match what the server holds. logIn resets the support state, adds a user and saves its
 * token under "TOKEN" before any activity is built, so the screens load as that user. leave tears
 * down whichever MainActivity openTab built. Writes to server.state and the reads that check them
 * both hold the server.state lock. The tests cover paging of recent chats, the empty state, the
 * moments red point and a reward ad on a row.
 */
package com.prisavik.studio.ui.fragment.message

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.data.repository.MomentRepository
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.ui.activity.role.FriendActivity
import com.prisavik.studio.ui.dialog.chat.AginUnlockDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.ChatRecord
import server.UnlockOperation
import server.chat
import java.time.LocalDate

/** The messages tab of the main screen against the stand-in server */
@RunWith(RobolectricTestRunner::class)
class MessageFragmentTest {

    /**
     * Read on each access rather than cached, so it always follows the application Robolectric
     * sets up for the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    /**
     * Stays null until openTab runs, so leave only tears down an activity when a test actually
     * opened the tab.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun logIn() {
        // Reset comes first, so the user added next lands in a cleared state and no token or
        // record from an earlier test carries over.
        AppTestSupport.reset()
        user = server.state.addUser("message-device")
        // The token is stored before any activity is built, so the tab's first requests already
        // carry this user.
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    @After
    fun leave() {
        // finish() is called before the lifecycle steps, so the activity is already finishing
        // while it pauses, stops and is destroyed.
        controller?.let { it.get().finish(); it.pause().stop().destroy() }
    }

    /** One exchange with each catalogue character; the newest first */
    private fun chatWithEveryone(): List<Long> {
        val ids = server.state.catalog.characters.map { it.id }
        synchronized(server.state) {
            // Record ids start at 70,000 and rise by one per character, so N characters get ids
            // 70,000 to 70,000+N−1. Each reply is "reply-<id>" so that a row can be matched to its
            // character.
            var recordId = 70_000L
            ids.forEach { id -> user.chat.records += ChatRecord(recordId++, id.toString(), "你好", "reply-$id", LocalDate.now()) }
        }
        // Records were appended in catalogue order, so the reversed list is the order the tab is
        // expected to show. For catalogue ids [a, b, c] it returns [c, b, a].
        return ids.reversed()
    }

    private fun openTab(): View {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        // The main screen's start-up work settles before the tab click, so the click lands on a
        // ready screen.
        AppTestSupport.settle()
        main.binding.tabMessage.performClick()
        // currentFragment is cast straight to MessageFragment; a ClassCastException here means the
        // click did not switch to this tab.
        return (main.currentFragment as MessageFragment).requireView()
    }

    private fun View.list(): RecyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
        // Each call gives the list a fixed 1080 by 1920 measure and layout, so getChildAt returns
        // laid-out rows even though no real window draws them.
        measure(1080, 1920)
        layout(0, 0, 1080, 1920)
    }

    private fun View.loadMore() {
        val refresh = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Reads the load-more listener out of SmartRefreshLayout by reflection. The superclass's
        // declared fields are searched first, then the class's own, and the first field whose type
        // is an OnLoadMoreListener is made accessible and read. Calling onLoadMore on it acts like
        // a pull-up; if no field matches, first throws.
        val listener = (refresh.javaClass.superclass.declaredFields + refresh.javaClass.declaredFields)
            .first { OnLoadMoreListener::class.java.isAssignableFrom(it.type) }
            .apply { isAccessible = true }.get(refresh) as OnLoadMoreListener
        listener.onLoadMore(refresh)
    }

    @Test
    fun recentChatsListPagedNewestFirst() {
        val newestFirst = chatWithEveryone()
        val tab = openTab()
        // The first page holds 10 rows. The later second-page wait only proves paging when the
        // catalogue has more than 10 characters.
        waitUntil("the first page") { tab.list().adapter!!.itemCount == 10 }
        assertEquals(View.GONE, tab.findViewById<View>(R.id.emptyLayout).visibility)
        val first = tab.list().getChildAt(0)
        // Row 0 must show the reply of the last record added.
        assertEquals("reply-${newestFirst[0]}", first.findViewById<TextView>(R.id.content).text.toString())

        tab.loadMore()
        waitUntil("the second page") { tab.list().adapter!!.itemCount == newestFirst.size }
        // 全部加载完后再上拉不再请求
        tab.loadMore()
        // After the pause, the count must still equal the full size, so no further page was
        // appended.
        pass(500)
        assertEquals(newestFirst.size, tab.list().adapter!!.itemCount)

        tab.list().getChildAt(0).performClick()
        // nextStartedActivity consumes the intent that the row click started.
        val started = shadowOf(controller!!.get()).nextStartedActivity
        assertEquals(MainChatActivity::class.java.name, started.component?.className)
        // The character id travels to the chat as the string extra "aiAdConfigId".
        assertEquals(newestFirst[0].toString(), started.getStringExtra("aiAdConfigId"))
    }

    @Test
    fun noChatsShowTheEmptyStateWhoseButtonGoesHome() {
        val tab = openTab()
        waitUntil("the empty state") { tab.findViewById<View>(R.id.emptyLayout).visibility == View.VISIBLE }
        assertEquals(0, tab.list().adapter!!.itemCount)
        tab.findViewById<View>(R.id.btnFindChat).performClick()
        assertEquals(MainActivity.TAB_HOME, controller!!.get().currentTab)
    }

    @Test
    fun anAiJoiningTheMomentsShowsTheRedPointUntilTheFeedIsRead() {
        // The operation is stored already unlocked, and inviteMoment is then called through
        // MomentRepository without any screen. The tab therefore opens with the invite already on
        // the server.
        val op = UnlockOperation("op-invite", user.id, "AI_V5_MOMENTS_INVITE_AI", "1001", "grp-invite", 0, 0)
        synchronized(server.state) { op.unlocked = true; server.state.unlockOperations += op }
        assertTrue(runBlocking { MomentRepository().inviteMoment(1001L, op.id, op.resourceId, op.groupId) })
        val tab = openTab()
        waitUntil("the red point") { tab.findViewById<View>(R.id.momentRedPoint).visibility == View.VISIBLE }

        tab.findViewById<View>(R.id.moment).performClick()
        // FriendActivity is built from the intent the moment click started, so it receives the
        // same extras.
        val friend = Robolectric.buildActivity(FriendActivity::class.java, shadowOf(controller!!.get()).nextStartedActivity).setup()
        // pass(50) inside the condition gives the feed time to load between checks; the feed is
        // expected to show 2 children.
        waitUntil("the feed") { pass(50); friend.get().binding.recyclerView.childCount == 2 }
        friend.pause().stop().destroy()
        // Pausing and resuming MainActivity lets the tab check the moments again, after which the
        // red point must hide.
        controller!!.pause().resume()
        waitUntil("the red point read") { tab.findViewById<View>(R.id.momentRedPoint).visibility == View.GONE }
    }

    @Test
    fun aRewardAdOnARowRaisesIntimacyAndOffersAnotherAd() {
        val newestFirst = chatWithEveryone()
        val tab = openTab()
        waitUntil("the first page") { tab.list().adapter!!.itemCount == 10 }
        tab.list().getChildAt(0).findViewById<View>(R.id.lookAds).performClick()
        // One reward ad on the first row must raise that character's intimacy on the server to 10.
        waitUntil("the intimacy") { synchronized(server.state) { user.chat.intimacy[newestFirst[0].toString()] } == 10 }
        var again: AginUnlockDialog? = null
        waitUntil("the again dialog") {
            // Only the last showing AginUnlockDialog is taken, so dismissed dialogs still in
            // ShadowDialog's list are ignored.
            again = ShadowDialog.getShownDialogs().filterIsInstance<AginUnlockDialog>().lastOrNull { it.isShowing }
            again != null
        }
        // num holds the new intimacy as text, the same 10 the server recorded.
        assertEquals("10", again!!.num)
        // 列表重新加载，显示新的亲密度
        waitUntil("the row refreshed") {
            tab.list().getChildAt(0).findViewById<TextView>(R.id.intimacy).text.toString() == "亲密度 10"
        }
    }
}
