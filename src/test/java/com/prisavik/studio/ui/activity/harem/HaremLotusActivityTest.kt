/*
 * Robolectric tests of HaremLotusActivity for a user whose harem already holds character 1001. On
 * the first visit the bath is hidden under a fog view with a hint, and a wipe across the fog
 * reveals it. A second visit for the same character shows the picture with no fog. wipe sends a
 * single touch gesture that sweeps the whole view in 20-pixel steps.
 */
package com.prisavik.studio.ui.activity.harem

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import server.chat

@RunWith(RobolectricTestRunner::class)
class HaremLotusActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    /**
     * One test opens the page twice, so every controller is kept for teardown.
     */
    private val controllers = mutableListOf<ActivityController<HaremLotusActivity>>()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("lotus-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        user.chat.harem += "1001"
    }

    @After
    fun leave() {
        controllers.forEach { it.get().finish(); it.pause().stop().destroy() }
    }

    private fun open(aiId: String): HaremLotusActivity {
        val intent = Intent(context, HaremLotusActivity::class.java).putExtra("aiId", aiId)
        val c = Robolectric.buildActivity(HaremLotusActivity::class.java, intent).setup()
        controllers += c
        // This lets the page's loading work run before the test inspects it.
        pass(100)
        return c.get()
    }

    /** One finger stroke across the fog, row after row */
    private fun wipe(view: View) {
        // Every event uses the same time t as both its down time and its event time.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        var y = 0f
        // The sweep covers a grid from 0 to the view size in 20-pixel steps. A 1080-wide view, for
        // example, gets 55 moves per row. A view that is not laid out yet gets a single move at
        // 0,0.
        while (y <= view.height) {
            var x = 0f
            while (x <= view.width) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0))
                x += 20f
            }
            y += 20f
        }
        // The up event lands at the last y, which is one step past the view's height.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, y, 0))
    }

    @Test
    fun theBathIsFoggedTheFirstTimeAndWipedClear() {
        val page = open("1001")
        waitUntil("the fog") { page.binding.fogView.visibility == View.VISIBLE && page.binding.tvHint.visibility == View.VISIBLE }
        wipe(page.binding.fogView)
        waitUntil("the bath to show") { page.binding.fogView.visibility == View.GONE }
        assertEquals(View.GONE, page.binding.tvHint.visibility)

        // The second visit shows the picture at once.
        val again = open("1001")
        waitUntil("the picture") { again.binding.ivBath.drawable != null }
        // The extra wait gives the fog time to appear late, so the GONE check is not passing too
        // early.
        pass(500)
        assertEquals(View.GONE, again.binding.fogView.visibility)
    }
}
