/*
 * Tests the intimacy ranking screen for one character, chosen by the aiAdConfigId extra. It covers
 * gaining intimacy by ad, gaining again from the follow-up dialog, renaming the user's appellation
 * on the board, refusing an empty name and switching character. open() waits until the screen
 * shows that character's catalog name, so each test starts after the first load. leave() finishes
 * and destroys the screen after every test. Intimacy is read from the server with intimacyOf under
 * the server lock and compared with the labels on screen.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.dialog.chat.AginUnlockDialog
import com.prisavik.studio.ui.dialog.chat.ChangeAppellationDialog
import com.prisavik.studio.ui.dialog.rank.RankSelectAIDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.chat
import server.intimacyOf

@RunWith(RobolectricTestRunner::class)
class RankingActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    /**
     * Set by open(); leave() uses it, so every test must call open() before it ends.
     */
    private lateinit var controller: ActivityController<RankingActivity>
    private val activity: RankingActivity get() = controller.get()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("ranking-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    @After
    fun leave() {
        activity.finish()
        controller.pause().stop().destroy()
    }

    private fun open(aiId: String) {
        val intent = Intent(context, RankingActivity::class.java).putExtra("aiAdConfigId", aiId)
        controller = Robolectric.buildActivity(RankingActivity::class.java, intent).setup()
        waitUntil("the character") { text(R.id.aiName) == character(aiId).aiName }
    }

    private fun character(aiId: String) = server.state.catalog.characters.first { it.id.toString() == aiId }

    private fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    private fun intimacy(aiId: Long): Int = synchronized(server.state) { intimacyOf(user, aiId) }

    /**
     * Returns the last showing dialog of type T, or null. Dismissed dialogs stay in the shadow's
     * list, so they are skipped.
     */
    private inline fun <reified T> shown(): T? =
        ShadowDialog.getShownDialogs().filterIsInstance<T>().lastOrNull { (it as android.app.Dialog).isShowing }

    @Test
    fun climbingByAnAdRaisesMyIntimacy() {
        open("1001")
        waitUntil("my rank") { text(R.id.tvRankingNumber) == "未上榜" }

        activity.findViewById<android.view.View>(R.id.intimacyUp).performClick()
        // One ad adds 10 intimacy to a user who started at 0, and the server agrees with the
        // label.
        waitUntil("the intimacy gain") { text(R.id.intimacyValue) == "10" }
        assertEquals(10, intimacy(1001))
        assertEquals("获得10亲密度，关系又进了一步", shown<AginUnlockDialog>()!!.findViewById<TextView>(R.id.content).text.toString())

        // The ranking now holds me in first place
        controller.pause().resume()
        waitUntil("the top list") { activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 1 }
        assertEquals(android.view.View.VISIBLE, activity.findViewById<android.view.View>(R.id.ivRankingIcon).visibility)
    }

    @Test
    fun watchingAgainInTheDialogAddsOnceMore() {
        open("1001")
        activity.findViewById<android.view.View>(R.id.intimacyUp).performClick()
        waitUntil("the dialog") { shown<AginUnlockDialog>() != null }
        // The dialog's confirm plays one more ad, which takes intimacy from 10 to 20.
        shown<AginUnlockDialog>()!!.findViewById<android.view.View>(R.id.sure).performClick()
        waitUntil("the second gain") { intimacy(1001) == 20 }
        waitUntil("the labels") { text(R.id.intimacy) == "20" }
    }

    @Test
    fun renamingMyAppellationShowsOnTheBoard() {
        // Intimacy 5 puts the user on the board, so the renamed row can appear at position 0.
        synchronized(server.state) { user.chat.intimacy["1001"] = 5 }
        open("1001")
        activity.findViewById<android.view.View>(R.id.changeNickname).performClick()
        val dialog = shown<ChangeAppellationDialog>()!!
        dialog.findViewById<EditText>(R.id.nickname).setText("小满")
        dialog.findViewById<android.view.View>(R.id.sure).performClick()

        waitUntil("the new name on the board") {
            val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
            // Laid out in a fixed box on every pass, so the first row's holder exists and shows
            // the latest name.
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.name)?.text?.toString() == "小满"
        }
        assertEquals("小满", synchronized(server.state) { server.state.mine.rankNames[user.id] })
    }

    @Test
    fun anEmptyAppellationIsRefused() {
        open("1001")
        activity.findViewById<android.view.View>(R.id.changeNickname).performClick()
        val dialog = shown<ChangeAppellationDialog>()!!
        dialog.findViewById<android.view.View>(R.id.sure).performClick()
        // No name was typed. After a short pass the dialog is still up and the server has stored
        // no name.
        pass(300)
        assertEquals(true, dialog.isShowing)
        assertEquals(null, synchronized(server.state) { server.state.mine.rankNames[user.id] })
    }

    @Test
    fun pickingAnotherCharacterShowsItsRanking() {
        open("1001")
        activity.findViewById<android.view.View>(R.id.selectAi).performClick()
        waitUntil("the picker") { shown<RankSelectAIDialog>() != null }
        val list = shown<RankSelectAIDialog>()!!.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // The picker's position 1 is expected to hold the catalog's second character.
        val other = server.state.catalog.characters[1]
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.sure).performClick()
        waitUntil("the other character") { text(R.id.aiName) == other.aiName }

        activity.findViewById<android.view.View>(R.id.intimacyUp).performClick()
        waitUntil("the gain for the other character") { intimacy(other.id) == 10 }
        // The gain goes only to the picked character, so the first one stays at 0.
        assertEquals(0, intimacy(1001))
    }
}
