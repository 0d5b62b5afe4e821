/*
 * Walks HaremDungeonActivity from casting two harem characters into story roles to paying the
 * entry in the unlock dialog and opening HaremDungeonChatActivity. logIn gives a new user a harem
 * holding 1001 and 1002, points the global App.userInfo at that user and opens the page with
 * matching id and name lists; leave restores App.userInfo. cast taps a role row and then a player
 * in the picker dialog, using clickRow to force a layout first, and waitFor only accepts dialogs
 * shown on this page.
 */
package com.prisavik.studio.ui.activity.harem

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import com.prisavik.studio.ui.dialog.harem.HaremAddRoleToSceneDialog
import org.junit.After
import org.junit.Assert.assertEquals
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
class HaremDungeonActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    private lateinit var controller: ActivityController<HaremDungeonActivity>
    private val page: HaremDungeonActivity get() = controller.get()
    /**
     * App.userInfo is global, so its value from before the test is captured here and put back in
     * leave.
     */
    private val userBefore = App.userInfo

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("dungeon-device")
        val token = server.state.newToken(user)
        SpUtil.putString(context, "TOKEN", token)
        // The harem entries have to exist before the page opens so the ids passed in the intent
        // match the user's harem.
        user.chat.harem += listOf("1001", "1002")
        App.instance.initADSDK {}
        // The copy changes only the id and nickname, pointing the app's current user at the
        // server's new user.
        App.userInfo = App.userInfo.copy(id = user.id.toString(), nickname = user.nickname)
        val intent = Intent(context, HaremDungeonActivity::class.java)
            .putIntegerArrayListExtra(HaremDungeonActivity.EXTRA_HA_AI_IDS, arrayListOf(1001, 1002))
            .putStringArrayListExtra(HaremDungeonActivity.EXTRA_HA_AI_NAMES, arrayListOf("林晚晴", "苏念"))
        controller = Robolectric.buildActivity(HaremDungeonActivity::class.java, intent).setup()
        AppTestSupport.settle()
    }

    @After
    fun leave() {
        page.finish()
        controller.pause().stop().destroy()
        App.userInfo = userBefore
    }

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
        while (c is ContextWrapper && c !== page) c = c.baseContext
        return c === page
    }

    private fun RecyclerView.clickRow(position: Int) {
        // The exact 1080 by 1600 size makes the list lay out and bind its rows, so
        // findViewHolderForAdapterPosition finds the holder instead of returning null.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1600)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Casts a story role: the row, then the player in the picker */
    private fun cast(row: Int, player: Int) {
        // The picker dialog only appears after the row click, so it is awaited before a player is
        // chosen and confirmed.
        page.binding.roleRecyclerView.clickRow(row)
        val picker = waitFor(HaremAddRoleToSceneDialog::class.java)
        picker.findViewById<RecyclerView>(R.id.recyclerView).clickRow(player)
        picker.findViewById<View>(R.id.button).performClick()
    }

    @Test
    fun theUnlockedDungeonOpensItsStoryChat() {
        user.coins = 100
        waitUntil("the story") { page.binding.tvTitle.text.toString() == "古宅夜雨" }
        cast(0, 0)
        // Two story roles are filled, the first with player 0 and the second with player 1.
        cast(1, 1)

        page.binding.btnEnterStory.performClick()
        waitFor(GlobalUnlockDialog::class.java).findViewById<View>(R.id.payCoin).performClick()

        var next: Intent? = null
        // nextStartedActivity is assigned inside the polled lambda and read once the wait ends.
        waitUntil("the story chat") { next = shadowOf(page).nextStartedActivity; next != null }
        assertEquals(HaremDungeonChatActivity::class.java.name, next!!.component?.className)
        // Entering the story took 60 of the 100 coins, leaving 40.
        assertEquals(40L, synchronized(server.state) { user.coins })

        // The chat screen is built from the intent the dungeon page started, so it gets that
        // page's extras.
        val chat = Robolectric.buildActivity(HaremDungeonChatActivity::class.java, next).setup()
        pass(100)
        waitUntil("the room") { chat.get().binding.tvTitle.text.toString() == "古宅夜雨" }
        chat.get().finish()
        // The chat's controller is taken to destroyed here because leave only tears down the
        // dungeon page.
        chat.pause().stop().destroy()
    }
}
