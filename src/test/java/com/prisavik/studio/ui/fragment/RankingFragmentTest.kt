/*
 * Robolectric tests open the ranking page inside MainActivity, backed by the server held in
 * AppTestSupport, and follow two user paths. logIn registers a user, stores its token under TOKEN
 * and initialises the ad SDK before any activity exists, so the page's requests are made as that
 * user. open builds MainActivity, lets pending work settle, then adds a RankingFragment into the
 * main container with commitNow so its view is ready on return. One test unlocks a card through an
 * ad and expects the chat to start; the other runs load-more four times and expects a feedback
 * prompt only after the fourth.
 */
package com.prisavik.studio.ui.fragment

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.activity.ChatActivity
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.adapter.RankingAdapter
import com.prisavik.studio.ui.dialog.FeedbackDialog
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The ranking page, held by the main screen, against the stand-in server */
@RunWith(RobolectricTestRunner::class)
class RankingFragmentTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    /**
     * Nullable so that leave can skip teardown when a test failed before open ran.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val main: MainActivity get() = controller!!.get()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("ranking-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    @After
    fun leave() {
        controller?.let { it.get().finish(); it.pause().stop().destroy() }
    }

    private fun open(): View {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppTestSupport.settle()
        val fragment = RankingFragment()
        // commitNow adds the fragment synchronously, so requireView below does not throw.
        main.supportFragmentManager.beginTransaction().add(main.binding.fragmentContainer.id, fragment, "ranking").commitNow()
        return fragment.requireView()
    }

    private fun View.list(): RecyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
        // The raw 1080 and 1920 are read as UNSPECIFIED-mode measure specs. Each call measures and
        // lays out again so that child views exist before they are read.
        measure(1080, 1920)
        layout(0, 0, 1080, 1920)
    }

    private fun View.loadMore() {
        val refresh = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Uses reflection to find the OnLoadMoreListener field by type on the refresh layout's
        // class and its superclass, then calls it directly without any pull gesture.
        val listener = (refresh.javaClass.superclass.declaredFields + refresh.javaClass.declaredFields)
            .first { OnLoadMoreListener::class.java.isAssignableFrom(it.type) }
            .apply { isAccessible = true }.get(refresh) as OnLoadMoreListener
        listener.onLoadMore(refresh)
    }

    @Test
    fun aCardUnlockedByAnAdOpensTheChat() {
        val page = open()
        // The first page is expected to hold 10 cards.
        waitUntil("the ranking") { page.list().adapter!!.itemCount == 10 }
        val firstId = (page.list().adapter as RankingAdapter).getDataBean().first().id
        page.list().getChildAt(0).performClick()
        var unlock: GlobalUnlockDialog? = null
        waitUntil("the unlock dialog") {
            // Polls because the unlock dialog shows up only after the card click's background
            // work.
            unlock = ShadowDialog.getShownDialogs().filterIsInstance<GlobalUnlockDialog>().lastOrNull { it.isShowing }
            unlock != null
        }
        unlock!!.findViewById<View>(R.id.lookAds).performClick()
        val chat = waitForStart(main)
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        // The chat receives the first card's id as text under aiAdConfigId.
        assertEquals(firstId.toString(), chat.getStringExtra("aiAdConfigId"))
    }

    @Test
    fun theFourthLoadMoreAsksForFeedback() {
        val page = open()
        waitUntil("the ranking") { page.list().adapter!!.itemCount == 10 }
        page.loadMore()
        // Only this second load is awaited; it brings the list from 10 to 12 cards.
        waitUntil("the second page") { page.list().adapter!!.itemCount == 12 }
        page.loadMore()
        page.loadMore()
        pass(300)
        // After three loads and 300 ms no feedback dialog is showing. The fourth call then shows
        // one at once, with no wait before the check.
        assertNull(ShadowDialog.getShownDialogs().filterIsInstance<FeedbackDialog>().lastOrNull { it.isShowing })
        page.loadMore()
        assertNotNull(ShadowDialog.getShownDialogs().filterIsInstance<FeedbackDialog>().lastOrNull { it.isShowing })
    }
}
