/*
 * Tests the chat settings screen, opened for AI config "1001". Clearing memory, once confirmed in
 * a TipDialog3, empties that chat's history on the server and returns RESULT_OK with
 * extra_memory_cleared. Choosing a voice first unlocks it with coins through GlobalUnlockDialog,
 * then saves the pick from SelectVoiceDialog. waitFor finds each dialog as it opens, and server
 * state is read and changed under its lock.
 */
package com.prisavik.studio.ui.activity.chat

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import com.prisavik.studio.ui.dialog.TipDialog3
import com.prisavik.studio.ui.dialog.square.SelectVoiceDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
 * The chat settings screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSettingActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Kept so the test can seed and inspect this user's chat and coins.
     */
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("B-chat-setting-screen")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        // The ad SDK is set up before the screen, which the unlock dialog may rely on.
        App.instance.initADSDK {}
    }

    /**
     * The id is passed as the string "1001", the same key under which the server stores the chat's
     * records and voice.
     */
    private fun open(): ChatSettingActivity = Robolectric.buildActivity(
        ChatSettingActivity::class.java,
        Intent(context, ChatSettingActivity::class.java).putExtra("aiAdConfigId", "1001")
    ).setup().get()

    /**
     * Waits for a showing dialog of the given type and returns the newest one.
     */
    private fun <T : Dialog> waitFor(type: Class<T>): T {
        var found: T? = null
        waitUntil("a ${type.simpleName}") {
            // Only dialogs still showing count, so a dismissed dialog of the same type is skipped.
            found = ShadowDialog.getShownDialogs().filterIsInstance(type).lastOrNull { it.isShowing }
            found != null
        }
        // found holds the dialog from the predicate call that ended the wait.
        return found!!
    }

    @Test
    fun clearedMemoryEmptiesTheHistoryAndTellsTheChat() {
        synchronized(server.state) {
            // One record dated today gives the screen history to clear.
            user.chat.records += ChatRecord(1, "1001", "你好", "你好呀", LocalDate.now())
        }
        val screen = open()
        // The reply mode label appearing shows the settings have loaded.
        waitUntil("the settings") { screen.binding.tvReplyMode.text.toString() == "普通模式" }
        screen.binding.rowClearMemory.performClick()
        // tv_sure confirms the clear in the tip dialog.
        waitFor(TipDialog3::class.java).findViewById<TextView>(R.id.tv_sure).performClick()

        waitUntil("the memory cleared") { shadowOf(screen).resultCode == Activity.RESULT_OK }
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("extra_memory_cleared", false))
        // The server-side history for "1001" must be empty, not just the screen's result.
        assertTrue(synchronized(server.state) { user.chat.of("1001").isEmpty() })
    }

    @Test
    fun aVoiceUnlockedWithCoinsIsChosenAndSaved() {
        // 1000 coins is enough to pay for the unlock.
        synchronized(server.state) { user.coins = 1000 }
        val screen = open()
        // Either label being filled shows the settings have arrived.
        waitUntil("the settings") { screen.binding.voiceName.text.isNotEmpty() || screen.binding.tvReplyMode.text.isNotEmpty() }
        screen.binding.rowVoice.performClick()
        // payCoin chooses paying with coins over other ways to unlock.
        waitFor(GlobalUnlockDialog::class.java).findViewById<TextView>(R.id.payCoin).performClick()

        val picker = waitFor(SelectVoiceDialog::class.java)
        val list = picker.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, hence the
        // measure and layout pass first.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Position 2 is the third voice, the deep male voice.
        val deep = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("低沉男声", deep.findViewById<TextView>(R.id.tv_speaker_name).text.toString())
        deep.performClick()
        // The server stores the choice by its type key, male_deep, under config "1001".
        waitUntil("the voice saved") { synchronized(server.state) { user.chat.voiceType["1001"] } == "male_deep" }
        waitUntil("the row updated") { screen.binding.voiceName.text.toString() == "低沉男声" }
        // The test only checks that coins went down, without fixing the unlock price.
        assertTrue(synchronized(server.state) { user.coins } < 1000)
    }
}
