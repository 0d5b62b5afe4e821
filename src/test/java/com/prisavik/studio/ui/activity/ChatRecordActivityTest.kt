/*
 * Checks the chat records screen, which shows each character's last message, newest character
 * first, ten rows to a page. `chatWithEveryone` writes two records per catalogue character into
 * the user's chat state and returns the ids in the expected order. `rows` reads the adapter's
 * data, and `loadMore` calls the refresh layout's load-more listener directly. The tests cover
 * paging, a timer reward that goes to the top row and then reloads page one, and a row tap that
 * opens that character's chat.
 */
package com.prisavik.studio.ui.activity

import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.model.remote.chat.LastMessageData
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.R
import com.prisavik.studio.ui.adapter.ChatRecordAdapter
import com.prisavik.studio.ui.dialog.chat.TimerDialog
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.ChatRecord
import server.chat
import java.time.LocalDate

/**
 * The chat records list against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRecordActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("chat-record-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        // Ads are initialised because the timer dialog's reward ad is run in one test.
        App.instance.initADSDK {}
    }

    /** Two exchanges with each catalogue character, the later one last; the last character chatted most recently */
    private fun chatWithEveryone(): List<Long> {
        val ids = server.state.catalog.characters.map { it.id }
        synchronized(server.state) {
            // Record ids start at 50 000 and count up, so every record is distinct. Each
            // character's "last-" record gets a higher id than its "first-" record. Both carry
            // today's date.
            var recordId = 50_000L
            ids.forEach { id ->
                user.chat.records += ChatRecord(recordId++, id.toString(), "你好", "first-$id", LocalDate.now())
                user.chat.records += ChatRecord(recordId++, id.toString(), "再见", "last-$id", LocalDate.now())
            }
        }
        // Characters are written in catalogue order, so reversing gives newest first. The first
        // ten of these make up page one.
        return ids.reversed()
    }

    private fun ChatRecordActivity.rows(): List<LastMessageData> =
        (binding.recyclerView.adapter as ChatRecordAdapter).dataBean.orEmpty().toList()

    /** 上拉加载下一页 */
    private fun ChatRecordActivity.loadMore() {
        // The listener sits in a private field. It is found by type among the declared fields of
        // both the layout's class and its superclass, made accessible, and then invoked just as a
        // pull-up would invoke it.
        val listener = binding.refreshLayout.javaClass.superclass.declaredFields
            .plus(binding.refreshLayout.javaClass.declaredFields)
            .first { OnLoadMoreListener::class.java.isAssignableFrom(it.type) }
            .apply { isAccessible = true }.get(binding.refreshLayout) as OnLoadMoreListener
        listener.onLoadMore(binding.refreshLayout)
    }

    @Test
    fun recordsListTheLastMessagePerCharacterPaged() {
        val newestFirst = chatWithEveryone()
        val records = Robolectric.buildActivity(ChatRecordActivity::class.java).setup().get()
        waitUntil("the first page") { records.rows().size == 10 }
        assertEquals(newestFirst.take(10).map { "last-$it" }, records.rows().map { it.content })

        records.loadMore()
        // Page two appends the remaining characters, so the full list reads newest first with no
        // gaps or repeats.
        waitUntil("the second page") { records.rows().size == newestFirst.size }
        assertEquals(newestFirst.map { "last-$it" }, records.rows().map { it.content })
    }

    @Test
    fun afterALoadMoreTheTimerRewardGoesToTheTopRowAndReloadsStartFromPageOne() {
        val newestFirst = chatWithEveryone()
        val controller = Robolectric.buildActivity(ChatRecordActivity::class.java).setup()
        val records = controller.get()
        waitUntil("the first page") { records.rows().size == 10 }
        records.loadMore()
        waitUntil("the second page") { records.rows().size == newestFirst.size }

        // The 60 s dialog's ad, watched through
        records.showTimerDialog()
        // Dialogs counted before the tap are skipped, so the ad is the first plain `Dialog` shown
        // after it.
        val before = ShadowDialog.getShownDialogs().size
        ShadowDialog.getShownDialogs().last { it is TimerDialog }.findViewById<View>(R.id.sure).performClick()
        waitUntil("the ad") { ShadowDialog.getShownDialogs().drop(before).any { it.javaClass == Dialog::class.java } }
        val top = newestFirst.first().toString()
        // The reward goes to the top row's character, the newest one, even though page two was
        // loaded at the time.
        waitUntil("the reward") { synchronized(server.state) { user.chat.intimacy[top] } == 10 }
        AppTestSupport.settle()
        // After the reward the list reloads from page one, so only the first ten rows remain.
        assertEquals(newestFirst.take(10).map { "last-$it" }, records.rows().map { it.content })

        records.loadMore()
        waitUntil("the second page") { records.rows().size == newestFirst.size }
        // Pausing and resuming triggers another reload, which again starts from page one and drops
        // the loaded second page.
        controller.pause().resume()
        AppTestSupport.settle()
        assertEquals(newestFirst.take(10).map { "last-$it" }, records.rows().map { it.content })
    }

    @Test
    fun anItemOpensItsChat() {
        val newestFirst = chatWithEveryone()
        val records = Robolectric.buildActivity(ChatRecordActivity::class.java).setup().get()
        waitUntil("the first page") { records.rows().isNotEmpty() }
        val list: RecyclerView = records.binding.recyclerView
        // Laying the list out at 1080×1920 gives row 0 a view holder that can be clicked.
        list.measure(1080, 1920)
        list.layout(0, 0, 1080, 1920)
        pass(100)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(records).nextStartedActivity
        assertEquals(MainChatActivity::class.java.name, started.component?.className)
        // The started chat carries the newest character's id as "aiAdConfigId".
        assertEquals(newestFirst.first().toString(), started.getStringExtra("aiAdConfigId"))
    }
}
