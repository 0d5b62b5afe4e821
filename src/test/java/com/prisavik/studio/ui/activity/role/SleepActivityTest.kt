/*
 * Drives the sleep-story page under Robolectric against the in-process test server. Before the
 * test, state is reset, a new user is added and their token is stored under "TOKEN", and the
 * activity is built and set up. The test taps the second character row and keeps tapping the ad
 * button on the tip dialog until a SleepDialog shows. It then checks that the story text names
 * that character and waits for the server to hold audio for the user. Dialogs are looked up
 * through ShadowDialog and kept only if their context unwraps to this page, so dialogs attached to
 * another activity are ignored.
 */
package com.prisavik.studio.ui.activity.role

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.databinding.ActivitySleepBinding
import com.prisavik.studio.ui.dialog.TipDialog2
import com.prisavik.studio.ui.dialog.harem.SleepDialog
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.chat

@RunWith(RobolectricTestRunner::class)
class SleepActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    private lateinit var controller: ActivityController<out Activity>
    private val page: Activity get() = controller.get()
    /**
     * The cast is unchecked because the generic arguments are erased at runtime; it holds only
     * while SleepActivity is a BaseActivity whose binding is ActivitySleepBinding.
     */
    @Suppress("UNCHECKED_CAST")
    private val binding: ActivitySleepBinding
        get() = (page as BaseActivity<ActivitySleepBinding, *>).binding

    private val pageClass: Class<out Activity> = SleepActivity::class.java

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("sleep-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
        // setup() takes the page through create, start and resume, so its first requests are
        // already under way when settle() runs.
        controller = Robolectric.buildActivity(pageClass, Intent(context, pageClass)).setup()
        AppTestSupport.settle()
    }

    @After
    fun leave() {
        // finish() marks the page as finishing; the controller then walks it through pause, stop
        // and destroy in the order the lifecycle requires.
        page.finish()
        controller.pause().stop().destroy()
    }

    /**
     * Returns the newest showing dialog of the type on this page. found is written inside the
     * condition, so the !! below relies on the wait having ended on a true condition.
     */
    private fun <T : Dialog> waitFor(type: Class<T>): T {
        var found: T? = null
        waitUntil("a ${type.simpleName}") {
            found = ShadowDialog.getShownDialogs().filterIsInstance(type).lastOrNull { it.isShowing && it.isOnThisPage() }
            found != null
        }
        return found!!
    }

    private fun Dialog.isOnThisPage(): Boolean {
        var c: Context? = context
        // Unwraps ContextWrapper layers until it reaches the page. For example, a
        // ContextThemeWrapper around the page stops at the page and gives true. The application
        // context stops at its non-wrapper base and gives false.
        while (c is ContextWrapper && c !== page) c = c.baseContext
        return c === page
    }

    @Test
    fun aSleepStoryUnlockedByAdsIsReadAloud() {
        val rv = binding.recyclerView
        val characters = server.state.catalog.characters
        // The list counts as ready when the adapter holds one row per catalog character; a missing
        // adapter counts as zero rows.
        waitUntil("the list") { (rv.adapter?.itemCount ?: 0) == characters.size }
        // findViewHolderForAdapterPosition finds nothing until children are laid out, so the list
        // is measured and laid out at 1080 by 2000 by hand.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 2000)
        // Position 1 is characters[1], whose aiName the story text is checked against below.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val tip = waitFor(TipDialog2::class.java)
        // Each reward ad moves the progress on until the story opens.
        waitUntil("the story", 30_000) {
            // The button is tapped only while the tip is up and the page is not finishing. Each
            // round then runs pass(1200) before looking for the story, all within 30_000.
            if (tip.isShowing && !page.isFinishing) tip.findViewById<View>(R.id.lookAds).performClick()
            pass(1200)
            ShadowDialog.getShownDialogs().any { it is SleepDialog && it.isShowing }
        }
        val story = waitFor(SleepDialog::class.java)
        assertTrue(story.findViewById<TextView>(R.id.content).text.toString().contains("${characters[1].aiName}陪你"))

        story.findViewById<View>(R.id.play).performClick()
        // The lock on server.state is taken because the server side writes the user's audio
        // outside the test thread.
        waitUntil("the voice") { synchronized(server.state) { user.chat.audio.isNotEmpty() } }
    }
}
