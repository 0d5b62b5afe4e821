/*
 * Tests scene chats, which let the user talk to one or more characters in a scene, through
 * TwoChatViewModel and ThereChatViewModel. join creates a scene chat with aiChatAdd and returns
 * its id, which every later call in a test uses. The tests cover a three-person exchange kept as
 * one record and one round, the refusals 601, 602 and 603, and extra rounds granted once an ad's
 * close report has been recorded on server.state.
 */
package com.prisavik.studio.viewmodel

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.api.MessageListRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SceneChatViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("scene-chat-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /**
     * join accepts any TwoChatViewModel; it is passed a ThereChatViewModel below, so that type is
     * a TwoChatViewModel.
     */
    private fun join(vm: TwoChatViewModel, sceneId: String, aiIds: String): String {
        vm.aiChatAdd(sceneId, aiIds)
        waitUntil("the scene chat") { vm.aiChatAddResult.value != null }
        return vm.aiChatAddResult.value!!.id!!
    }

    @Test
    fun threePersonSceneAnswersFromEachCharacterAndCountsOneRound() {
        val vm = ThereChatViewModel()
        // The character ids go in as "1002,1001", and the first reply comes from 1002.
        val chatId = join(vm, "3", "1002,1001")
        val messages = mutableListOf(MessageListRequest("user", "今天的蛋糕好吃吗P0"))

        // P0 answers first, then "继续P1" asks the other character about the same words.
        vm.chatCompletions("1002", messages, chatId, "", "close_3")
        waitUntil("the first reply") { vm.chatCompletionsFullResult.value != null }
        val first = vm.chatCompletionsFullResult.value!!.content!!
        val recordId = vm.finalChatRecord.value!!.recordId!!
        assertTrue(first, first.startsWith("【苏念】") && "今天的蛋糕好吃吗" in first)
        // Besides the full reply, at least one streamed chunk must have been posted.
        assertTrue(vm.chatCompletionsChunk.value!!.isNotEmpty())

        messages += MessageListRequest("assistant", first)
        messages += MessageListRequest("user", "继续P1")
        vm.chatCompletions("1001", messages, chatId, recordId, "close_3")
        // The full-result LiveData still holds the first reply, so the wait requires its content
        // to change.
        waitUntil("the second reply") { vm.chatCompletionsFullResult.value!!.content != first }
        val second = vm.chatCompletionsFullResult.value!!.content!!
        assertTrue(second, second.startsWith("【林晚晴】") && "今天的蛋糕好吃吗" in second)

        vm.aiChatDetail(chatId)
        waitUntil("the rounds left") { vm.aiChatDetailResult.value != null }
        // One question with two answers uses one round, so 29 rounds remain; two separate rounds
        // would leave 28.
        assertEquals(29, vm.aiChatDetailResult.value!!.remainTimes)
        // One record holds the question and both answers.
        vm.getAiHistoryInfo(1, 20, chatId)
        waitUntil("the history") { vm.getAiHistoryInfoResult.value != null }
        val record = vm.getAiHistoryInfoResult.value!!.records.single()
        assertEquals("今天的蛋糕好吃吗", record.userQuestion)
        // The record keeps the question without the trailing "P0", and joins the two answers in
        // the order given with the separator text between them.
        assertEquals("$first------------分割线--------------$second", record.aiAnswer)
    }

    @Test
    fun noRoundsLeftAnswers601AndBlockedWords602() {
        val vm = TwoChatViewModel()
        val chatId = join(vm, "1", "1001")
        // This message contains blocked words, so it is refused with 602.
        vm.chatCompletions("1001", listOf(MessageListRequest("user", "一起去赌博吧")), chatId, "", "crush_2")
        waitUntil("the refusal") { vm.apiException.value != null }
        assertEquals(602, vm.apiException.value!!.code)

        // single() requires exactly one scene chat on the server, which the reset and the one join
        // ensure; setting remainTimes to 0 uses up its rounds.
        synchronized(server.state) { server.state.scene.sceneChats.single().remainTimes = 0 }
        vm.chatCompletions("1001", listOf(MessageListRequest("user", "还在吗")), chatId, "", "crush_2")
        // apiException still holds the 602 from the first refusal, so the wait checks for the 601
        // code specifically.
        waitUntil("the end of the rounds") { vm.apiException.value!!.code == 601 }
        // Neither request succeeded, so no full reply was ever posted.
        assertEquals(null, vm.chatCompletionsFullResult.value)
    }

    @Test
    fun aWatchedContinueAdAddsRounds() {
        val vm = TwoChatViewModel()
        val chatId = join(vm, "2", "2002")
        synchronized(server.state) { server.state.scene.sceneChats.single().remainTimes = 0 }
        // No ad record exists yet for "grp-continue", so the unlock is refused with 603.
        vm.contentAiAdUnlockDetailAdd("2002", "continue", "grp-continue", "continue_double")
        waitUntil("the refusal") { vm.apiException.value != null }
        assertEquals(603, vm.apiException.value!!.code)

        // The ad SDK's close report for the group, as the reward ad sends it
        synchronized(server.state) { server.state.adRecords += mapOf("groupId" to "grp-continue", "adBehavior" to "AD_CLOSE") }
        vm.contentAiAdUnlockDetailAdd("2002", "continue", "grp-continue", "continue_double")
        waitUntil("the unlock") { vm.contentAiAdUnlockDetailAddResult.value == true }
        vm.aiChatDetail(chatId)
        waitUntil("the rounds left") { vm.aiChatDetailResult.value != null }
        // The unlock takes the chat from 0 rounds to 10.
        assertEquals(10, vm.aiChatDetailResult.value!!.remainTimes)
    }
}
