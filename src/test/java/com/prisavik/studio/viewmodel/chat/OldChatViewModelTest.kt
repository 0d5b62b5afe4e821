/*
 * Exercises ChatViewModel's older entry points against the test server. It checks streamed
 * completions and the history they leave, a refused text, and a membership that is claimed after
 * watching a number of videos. Each test resets through AppTestSupport and logs a new user in,
 * then waits by hand on the LiveData or server state it expects.
 */
package com.prisavik.studio.viewmodel.chat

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

/** ChatViewModel as the older chat screen (ChatActivity) uses it */
@RunWith(RobolectricTestRunner::class)
class OldChatViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        // This is the only user after the reset, which the final single() in the membership test
        // relies on.
        val user = server.state.addUser("O-old-chat-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun aMessageSentGetsTheStreamedReplyAndStaysInTheHistory() {
        val vm = ChatViewModel()
        val chunks = mutableListOf<String>()
        // observeForever collects every chunk as it is posted, while the LiveData's value would
        // keep only the last one.
        vm.chatCompletionsChunk.observeForever { chunks += it }
        val messages = listOf(MessageListRequest("system", "温柔的学姐"), MessageListRequest("user", "今天下雨了"))
        vm.chatCompletions("1001", messages)
        waitUntil("the reply") { vm.chatCompletionsFullResult.value != null }
        val reply = vm.chatCompletionsFullResult.value!!.content!!
        assertTrue(reply, "林晚晴" in reply && "今天下雨了" in reply)
        // The reply must arrive in more than one chunk, and the chunks joined in order must equal
        // the full reply.
        assertTrue(chunks.size > 1)
        assertEquals(reply, chunks.joinToString(""))

        vm.getAiHistoryInfo(1, 20, "1001")
        waitUntil("the history") { vm.getAiHistoryInfoResult.value != null }
        // Only the user message is stored as the question; the system message does not become a
        // record.
        assertEquals(listOf("今天下雨了" to reply), vm.getAiHistoryInfoResult.value!!.records.map { it.userQuestion to it.aiAnswer })
    }

    @Test
    fun aSensitiveMessageIsRefused() {
        val vm = ChatViewModel()
        vm.chatCompletions("1001", listOf(MessageListRequest("user", "一起去赌博吧")))
        waitUntil("the refusal") { vm.apiException.value != null }
        // A refused text gives the same 602 here as in singleChatCompletions.
        assertEquals(602, vm.apiException.value!!.code)
    }

    @Test
    fun membershipIsClaimedAfterItsVideos() {
        val vm = ChatViewModel()
        vm.aiVipGradeList()
        waitUntil("the grades") { vm.aiVipGradeListResult.value != null }
        val week = vm.aiVipGradeListResult.value!!.grades.first()
        // The first grade is WEEK, and it needs 3 videos.
        assertEquals("WEEK" to 3, week.memberType to week.videoCount)

        vm.aiVipAdd("WEEK")
        waitUntil("the refusal") { vm.apiException.value != null }
        // Claiming before any video has been counted is refused with 603.
        assertEquals(603, vm.apiException.value!!.code)

        repeat(3) { vm.addMemberCount("WEEK") }
        // The calls' results are not observed, so the test waits until the server's video tally
        // reaches 3.
        waitUntil("the videos counted") { server.state.oldChat.vipVideos.values.sum() == 3 }
        vm.aiVipAdd("WEEK")
        waitUntil("the claim") { vm.aiVipAddResult.value != null }
        // single() also checks that logIn's user is the only user on the server.
        assertTrue(server.state.users.single().vip)
    }
}
