/*
 * Tests chat settings, chat bubbles and persona masks through their view models against
 * server.state. The result helper drives every call: it clears the target LiveData and
 * apiException, runs the call, waits for either to be filled and then returns the value or fails
 * with the API error code. chatOnce and history use a fresh ChatViewModel to make a single-role
 * chat and to count its history records. Each test changes a setting and then checks what the
 * server reports back, such as the history count, the balance or the equipped bubble.
 */
package com.prisavik.studio.viewmodel.chat

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.chat
import java.net.URL

/**
 * Chat settings, bubbles and persona through their view models and the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSettingViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        // Only server.state is reset here, and then a fresh user is logged in with its token.
        server.state.reset()
        user = server.state.addUser("B-chat-setting-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /**
     * live must really be a MutableLiveData at runtime, or the cast throws. Clearing it first
     * means a value left by an earlier call cannot end the wait.
     */
    private fun <T> result(vm: BaseViewModel, live: LiveData<T>, call: () -> Unit): T {
        @Suppress("UNCHECKED_CAST")
        (live as MutableLiveData<T?>).value = null
        // apiException is cleared as well, so an earlier refusal does not end this wait too early.
        vm.apiException.value = null
        call()
        waitUntil("a result") { live.value != null || vm.apiException.value != null }
        // When the call fails, the AssertionError carries the API error code instead of a null
        // result.
        return live.value ?: throw AssertionError("api error ${vm.apiException.value?.code}")
    }

    private fun chatOnce(roleId: Int) {
        val chat = ChatViewModel()
        // One message to the role, with the role id also passed as the last argument.
        result(chat, chat.singleChatResult) { chat.singleChatCompletions(roleId, "你好", "op", "$roleId") }
    }

    private fun history(roleId: String): Int {
        val chat = ChatViewModel()
        // Counts the records on the first page of up to 20 for the role; a null is passed as the
        // last argument.
        return result(chat, chat.getAiHistoryInfoResult) { chat.singleChatHistory(1, 20, roleId, null) }.records.size
    }

    @Test
    fun clearedMemoryEmptiesTheHistory() {
        chatOnce(1001)
        chatOnce(1002)
        val vm = ChatSettingViewModel()
        assertTrue(result(vm, vm.clearMemoryResult) { vm.clearMemory(1001) })
        // Only 1001's memory is cleared; 1002 keeps its one record.
        assertEquals(0, history("1001"))
        assertEquals(1, history("1002"))
    }

    @Test
    fun aCustomRolesMemoryIsClearedWithItsUnlockGrant() {
        // The role is added to the user's custom roles directly on the server, which
        // customRoleList then reports.
        synchronized(server.state) { user.chat.customRoles += "1003" }
        chatOnce(1003)
        val vm = ChatSettingViewModel()
        assertEquals(listOf("1003"), result(vm, vm.customRoleListResult) { vm.customRoleList() }.map { it.id })
        // With an empty operation id the clear is refused with 400; the retry with "op" succeeds.
        vm.customRoleClearMemory("1003", "", "1003")
        waitUntil("the refusal") { vm.apiException.value?.code == 400 }
        result(vm, vm.customRoleClearMemoryResult) { vm.customRoleClearMemory("1003", "op", "1003") }
        assertEquals(0, history("1003"))
    }

    @Test
    fun musicAndVoiceAreSavedPerRoleAndTheDemoIsAudioOfTheVoice() {
        val vm = ChatSettingViewModel()
        val start = result(vm, vm.chatSettingsGetResult) { vm.chatSettingsGet(1001) }
        assertEquals(false, start.backgroundMusicEnabled)
        // A role starts with background music off and the "female_soft" voice.
        assertEquals("female_soft", start.voiceType)
        // Only musicEnabled is passed, by name, and the returned settings have music on.
        assertTrue(result(vm, vm.chatSettingsUpdateResult) { vm.chatSettingsUpdate(1001, musicEnabled = true) }.backgroundMusicEnabled!!)

        val speakers = result(vm, vm.ttsSpeakerListResult) { vm.ttsSpeakerList("1001", "op") }!!
        val deep = speakers.first { it.code == "male_deep" }
        val demo = result(vm, vm.ttsSpeakerDemoResult) { vm.ttsSpeakerPlayDemo(deep.code) }
        assertEquals("male_deep", demo.first)
        // The demo URL serves a file whose first four bytes are "RIFF", the header of WAV audio.
        assertEquals("RIFF", String(URL(demo.second).readBytes(), 0, 4))
        val saved = result(vm, vm.chatSettingsUpdateResult) { vm.chatSettingsUpdate(1001, voiceType = deep.code) }
        assertEquals(deep.speakerName, saved.voiceTypeName)
        // Changing the voice keeps the music setting from earlier, and the reply names the chosen
        // speaker.
        assertEquals(true, saved.backgroundMusicEnabled)
        // Another role keeps its own settings.
        assertEquals(false, result(vm, vm.chatSettingsGetResult) { vm.chatSettingsGet(1002) }.backgroundMusicEnabled)
    }

    @Test
    fun aBubbleBoughtWithCoinsLowersTheBalanceAndShowsAsEquipped() {
        synchronized(server.state) { user.coins = 100 }
        val vm = ChatBubbleSettingViewModel()
        val pink = result(vm, vm.chatBubbleListResult) { vm.chatBubbleList(1001L) }.first { it.cosmeticCode == "BUBBLE_PINK" }
        assertFalse(pink.owned)
        result(vm, vm.purchaseResult) { vm.purchase("BUBBLE_PINK", 1001L) }
        // The purchase lowers the balance by exactly the bubble's price.
        assertEquals(100 - pink.priceCoin, synchronized(server.state) { user.coins })
        // "ROLE" equips the bubble for role 1001 only.
        result(vm, vm.equipResult) { vm.equip("BUBBLE_PINK", "ROLE", 1001L) }
        val list = result(vm, vm.chatBubbleListResult) { vm.chatBubbleList(1001L) }
        assertTrue(list.first { it.cosmeticCode == "BUBBLE_PINK" }.equipped)
        // Equipped for this role only: another role keeps the default bubble.
        assertTrue(result(vm, vm.chatBubbleListResult) { vm.chatBubbleList(1002L) }.first { it.cosmeticCode == "BUBBLE_DEFAULT" }.equipped)
        val settings = ChatSettingViewModel()
        // The chat settings for 1001 then carry the pink bubble's URL.
        assertTrue(result(settings, settings.chatSettingsGetResult) { settings.chatSettingsGet(1001) }.aiBubbleUrl!!.contains("bubble_pink"))
        // Equipped for all roles.
        result(vm, vm.equipResult) { vm.equip("BUBBLE_PINK", "GLOBAL", 1001L) }
        assertTrue(result(vm, vm.chatBubbleListResult) { vm.chatBubbleList(1002L) }.first { it.cosmeticCode == "BUBBLE_PINK" }.equipped)
    }

    @Test
    fun aBubbleCostingMoreThanTheBalanceIsRefused() {
        synchronized(server.state) { user.coins = 10 }
        val vm = ChatBubbleSettingViewModel()
        vm.purchase("BUBBLE_STAR", 1001L)
        waitUntil("the refusal") { vm.apiException.value != null }
        // 10 coins are not enough for BUBBLE_STAR, so the purchase is refused with 520 and no
        // coins are taken.
        assertEquals(520, vm.apiException.value!!.code)
        assertEquals(10L, synchronized(server.state) { user.coins })
        vm.equip("BUBBLE_GOLD", "ROLE", 1001L)
        // apiException still holds 520, so the wait is for the code 603 given when BUBBLE_GOLD is
        // equipped.
        waitUntil("the member refusal") { vm.apiException.value?.code == 603 }
    }

    @Test
    fun aSavedPersonaIsAppliedAndShapesTheReplies() {
        val vm = PersonaSettingViewModel()
        // Saving a persona for role 1001 with an operation id applies it at once.
        val saved = result(vm, vm.personaMaskSaveResult) { vm.personaMaskSave(1001L, "一名夜班护士", "喜欢听诗", "op", "r") }
        assertTrue(saved.isApplied)
        val settings = ChatSettingViewModel()
        assertEquals("一名夜班护士", result(settings, settings.chatSettingsGetResult) { settings.chatSettingsGet(1001) }.personaMask!!.description)
        val chat = ChatViewModel()
        val reply = result(chat, chat.singleChatResult) { chat.singleChatCompletions(1001, "在吗", "op", "1001") }
        // The reply to role 1001 includes the persona's description.
        assertTrue(reply.content!!.contains("一名夜班护士"))
        // Role 1002 has no persona, so the settings report none for it.
        assertNull(result(settings, settings.chatSettingsGetResult) { settings.chatSettingsGet(1002) }.personaMask)
    }
}
