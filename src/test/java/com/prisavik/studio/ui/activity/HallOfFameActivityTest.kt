package com.prisavik.studio.ui.activity

import android.content.Context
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
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs

/**
 * The carousel holds 200,000 looping positions: the list is only ever laid out by the window at
 * the screen's width. Measuring it by hand with an unspecified width (measure(0, 0), as other
 * screen tests do for vertical lists) makes the layout manager lay out every position, and the
 * test never returns.
 */
@RunWith(RobolectricTestRunner::class)
class HallOfFameActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("hall-screen-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    private fun cards(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /** The card nearest the middle; looked up anew, as a changed card is drawn by a new holder */
    private fun centred(list: RecyclerView): View =
        cards(list).minByOrNull { abs((it.left + it.right) / 2 - list.width / 2) }!!

    @Test
    fun twoAdsUnlockTheCentredCelebrityAndOpenItsChat() {
        val activity = Robolectric.buildActivity(HallOfFameActivity::class.java).setup().get()
        val count = activity.findViewById<TextView>(R.id.tvCount)
        waitUntil("the celebrities") { count.text.isNotEmpty() }
        val list = activity.findViewById<RecyclerView>(R.id.carouselRecyclerView)
        assertEquals("1/4", count.text.toString())
        assertEquals(listOf("陆星河", "沈清歌", "顾言深"), cards(list).map { it.findViewById<TextView>(R.id.name).text.toString() })
        assertEquals("古风歌手沈清歌，一曲《长安月》红遍大江南北，台下的她却安静又慢热。",
            activity.findViewById<TextView>(R.id.content).text.toString())

        activity.findViewById<View>(R.id.button).performClick()
        waitUntil("the locked toast") { ShadowToast.getTextOfLatestToast() == "需要解锁才能互动哦" }

        centred(list).findViewById<View>(R.id.lookAds).performClick()
        waitUntil("the first ad") { centred(list).findViewById<TextView>(R.id.lookAds).text == "看广告解锁(1/2)" }
        centred(list).findViewById<View>(R.id.lookAds).performClick()
        val chat = waitForStart(activity)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("1003", chat.getStringExtra("aiAdConfigId"))
        waitUntil("the unlock on the server") {
            synchronized(server.state) { 1003L in server.state.oldChat.unlockedCelebrities[user.id].orEmpty() }
        }
    }
}
