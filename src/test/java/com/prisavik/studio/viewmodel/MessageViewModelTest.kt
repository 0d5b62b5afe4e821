/*
 * Tests MessageViewModel's paged list of recent chats and its reward-ad intimacy gain against
 * server.state, which each test seeds directly. Before each test, logIn resets the shared support
 * state, adds a user and stores that user's token under "TOKEN", so the view model's requests are
 * made as this user. Results arrive asynchronously, so every call is followed by waitUntil on the
 * LiveData it fills before anything is asserted.
 */
package com.prisavik.studio.viewmodel

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.viewmodel.message.MessageViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ChatRecord
import server.chat
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MessageViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("message-device")
        // The token is stored before any test builds a view model, so every request in the test is
        // made as this user.
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /** One exchange of the user with a character, as the chat endpoints keep it; a higher id is later */
    private fun chatted(aiId: Long, text: String, id: Long) =
        synchronized(server.state) { user.chat.records += ChatRecord(id, aiId.toString(), "你好", text, LocalDate.now()) }

    @Test
    fun recentChatsComeNewestFirstInPages() {
        // Ids are deliberately out of insertion order: 1002 has 3000, 1003 has 2000 and 1001 has
        // 1000. Newest-first by id therefore gives 1002, 1003, 1001, which differs from insertion
        // order.
        chatted(1001, "早安", 1_000)
        chatted(1002, "晚安", 3_000)
        chatted(1003, "在吗", 2_000)
        // Adding the user's id to momentUnread is what makes hasMomentUnread true on the first
        // page.
        synchronized(server.state) { server.state.mine.momentUnread += user.id }
        val vm = MessageViewModel()

        vm.messageList(1, 2)
        waitUntil("page 1") { vm.messageListResult.value != null }
        val first = vm.messageListResult.value!!
        assertEquals(listOf(1002, 1003), first.records.map { it.aiId })
        assertEquals("晚安", first.records[0].lastMessage)
        // total counts all three records even though the page size of 2 returns only two of them.
        assertEquals(3, first.total)
        assertTrue(first.hasMomentUnread)

        vm.messageList(2, 2)
        // The LiveData still holds page 1, so the wait compares identity with that object rather
        // than checking for null.
        waitUntil("page 2") { vm.messageListResult.value !== first }
        assertEquals(listOf(1001), vm.messageListResult.value!!.records.map { it.aiId })
    }

    @Test
    fun aRewardAdAddsIntimacyThatTheListShows() {
        chatted(1001, "早安", 1_000)
        val vm = MessageViewModel()
        vm.aiIntimacyAdd("1001", "reward_video")
        waitUntil("the intimacy gain") { vm.aiIntimacyAddResult.value != null }
        // From no intimacy, one reward ad adds 10, so the value after the gain is also 10.
        assertEquals(10, vm.aiIntimacyAddResult.value!!.intimacyAdd)
        assertEquals(10, vm.aiIntimacyAddResult.value!!.intimacyAfter)

        vm.messageList(1, 10)
        waitUntil("the list") { vm.messageListResult.value != null }
        assertEquals(10, vm.messageListResult.value!!.records.single().intimacyValue)
    }

    @Test
    fun intimacyForAnUnknownCharacterIsRefused() {
        val vm = MessageViewModel()
        // "999" has no chat record and no known character, so the refusal arrives as text in
        // errorState rather than as a result.
        vm.aiIntimacyAdd("999", "reward_video")
        waitUntil("the error") { vm.errorState.value != null }
        assertEquals("角色不存在", vm.errorState.value)
    }
}
