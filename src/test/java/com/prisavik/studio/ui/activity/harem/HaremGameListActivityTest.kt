/*
 * Robolectric tests that drive HaremGameListActivity for a logged-in user and then check that
 * user's coins, harem members and unlock records by reading server.state directly. Each test
 * resets the shared support state and creates a fresh user. It stores that user's token and
 * initialises the ad SDK. It then opens the page through its own start method and waits on view
 * state instead of fixed delays. The waitFor helper only returns dialogs that belong to the
 * current page. Teardown finishes the activity and steps it through pause, stop and destroy.
 */
package com.prisavik.studio.ui.activity.harem

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import com.prisavik.studio.ui.dialog.TipDialog3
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
import server.chat

@RunWith(RobolectricTestRunner::class)
class HaremGameListActivityTest {

    /**
     * This getter reads RuntimeEnvironment on every access, so it always returns the application
     * of the test that is running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    /**
     * This stays null until open runs, so leave can skip teardown for a test that failed before
     * the page was built.
     */
    private var controller: ActivityController<HaremGameListActivity>? = null
    /**
     * Reading this before open has set controller throws a NullPointerException.
     */
    private val activity: HaremGameListActivity get() = controller!!.get()

    @Before
    fun logIn() {
        // The reset has to come before addUser, so that the new user and its token are created in
        // fresh state.
        AppTestSupport.reset()
        user = server.state.addUser("harem-device")
        // The token is stored under "TOKEN" before any page starts, so the page's requests are
        // made as this user.
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    @After
    fun leave() {
        controller?.let {
            // Finishing first means the later lifecycle calls go through the same path as a page
            // the user left.
            it.get().finish()
            it.pause().stop().destroy()
        }
    }

    /** Opens the page as HaremGameListActivity.start asks for it */
    private fun open(aiId: Int = 1001, name: String = "林晚晴") {
        // Robolectric records the intent from start instead of launching it. The page is then
        // built from that recorded intent, so its extras are exactly the ones start puts in.
        HaremGameListActivity.start(context, aiId, name, null)
        val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(HaremGameListActivity::class.java.name, intent.component?.className)
        controller = Robolectric.buildActivity(HaremGameListActivity::class.java, intent).setup()
        // This lets the work queued during setup run before a test looks at the views.
        AppTestSupport.settle()
    }

    private fun <T : Dialog> waitFor(type: Class<T>): T {
        var found: T? = null
        waitUntil("a ${type.simpleName}") {
            // lastOrNull takes the most recently shown match. isOnThisPage skips dialogs that are
            // tied to some other activity, so a leftover dialog is never clicked.
            found = ShadowDialog.getShownDialogs().filterIsInstance(type).lastOrNull { it.isShowing && it.isOnThisPage() }
            found != null
        }
        // found was set by the check that last returned true, so it is not null when waitUntil
        // returns normally.
        return found!!
    }

    private fun Dialog.isOnThisPage(): Boolean {
        var c: Context? = context
        // This walks the wrapper chain until it reaches the activity or a context that is not a
        // wrapper. For example, a dialog whose context is a theme wrapper around the page is
        // matched after one step.
        while (c is ContextWrapper && c !== activity) c = c.baseContext
        return c === activity
    }

    /**
     * The copy is taken while holding the server.state lock, so the list cannot change while it is
     * being copied.
     */
    private fun members(): List<String> = synchronized(server.state) { user.chat.harem.toList() }

    @Test
    fun joiningTheHaremFromACharacterOpensTheGameList() {
        // 100 coins are enough to join. The join takes 50, which the check on user.coins confirms
        // (100 − 50 = 50).
        user.coins = 100
        open()
        waitUntil("the join button") { activity.binding.tvJoin.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.binding.rvGames.visibility)

        activity.binding.tvJoin.performClick()
        // Clicking payCoin picks coin payment in the unlock dialog, which is what lets the balance
        // check below work.
        waitFor(GlobalUnlockDialog::class.java).findViewById<View>(R.id.payCoin).performClick()

        waitUntil("the game list") {
            activity.binding.rvGames.visibility == View.VISIBLE && (activity.binding.rvGames.adapter?.itemCount ?: 0) > 0
        }
        assertEquals(listOf("1001"), members())
        assertEquals(50L, synchronized(server.state) { user.coins })
        // After joining, the list holds seven games.
        assertEquals(7, activity.binding.rvGames.adapter!!.itemCount)
        // The server's greeting is typed out in full.
        waitUntil("the greeting") { activity.binding.tvGreeting.text.toString().contains("今日起入住你的后宫") }
    }

    @Test
    fun aGameOfTheListOpensItsScreen() {
        // Adding the id straight to the harem makes the character a member already, so the page
        // opens with the game list.
        user.chat.harem += "1001"
        open()
        waitUntil("the game list") { (activity.binding.rvGames.adapter?.itemCount ?: 0) == 7 }
        // Without a measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        activity.binding.rvGames.measure(0, 0)
        activity.binding.rvGames.layout(0, 0, 1080, 4000)
        // The second game is the palace decoration; it gets the character and the palace.
        activity.binding.rvGames.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(HaremDecorActivity::class.java.name, next.component?.className)
        assertEquals("1001", next.getStringExtra("aiId"))
        // The palace is identified by the user's id, converted to Int.
        assertEquals(user.id.toInt(), next.getIntExtra("palaceId", 0))
    }

    @Test
    fun pillowTalkIsTypedOutAfterItsRewardAd() {
        user.chat.harem += "1001"
        open()
        waitUntil("the game list") { (activity.binding.rvGames.adapter?.itemCount ?: 0) == 7 }
        activity.binding.rvGames.measure(0, 0)
        activity.binding.rvGames.layout(0, 0, 1080, 4000)
        // Position 0 is the pillow-talk game, which is gated behind an unlock.
        activity.binding.rvGames.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val dialog = waitFor(GlobalUnlockDialog::class.java)
        // Clicking lookAds picks the reward-ad path, so the unlock operation is recorded with
        // method "AD".
        dialog.findViewById<TextView>(R.id.lookAds).performClick()
        waitUntil("the pillow talk") { activity.binding.tvGreeting.text.toString().contains("夜深了，林晚晴想悄悄告诉你") }
        // The last unlock operation is the one this click caused, because the user was created
        // fresh in logIn.
        val op = synchronized(server.state) { server.state.unlockOperations.last() }
        assertEquals("HAREM_PILLOW_TALK_UNLOCK", op.businessCode)
        assertEquals("AD", op.method)
    }

    @Test
    fun theColdPalaceTakesTheCharacterOutOfTheHarem() {
        user.chat.harem += "1001"
        open()
        waitUntil("the cold palace button") { activity.binding.tvColdPalace.visibility == View.VISIBLE }
        activity.binding.tvColdPalace.performClick()
        // Clicking tv_sure confirms the cold palace. The page then closes and the character leaves
        // the harem.
        waitFor(TipDialog3::class.java).findViewById<View>(R.id.tv_sure).performClick()
        waitUntil("the page to close") { activity.isFinishing }
        assertTrue(members().isEmpty())
    }
}
