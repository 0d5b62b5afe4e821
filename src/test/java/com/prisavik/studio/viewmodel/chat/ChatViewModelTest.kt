/*
 * Drives ChatViewModel, and once ChatRecordViewModel, against the test server and checks what
 * comes back through their LiveData. Before each test the server state is reset and a new user is
 * logged in, so every test starts with no chat history. Most calls go through result, which clears
 * the LiveData it reads and the view model's apiException, makes the request, and then waits until
 * one of the two is set. That way a value left by an earlier call is never taken for the new
 * answer. To choose which path or error code the server takes, tests change server.state directly;
 * edits to the user's fields are done under synchronized(server.state).
 */
package com.prisavik.studio.viewmodel.chat

import android.content.Context
import androidx.lifecycle.LiveData
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.viewmodel.ChatRecordViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.chat
import server.chatConfig
import java.net.URL

/**
 * The chat jobs through the view models, the repository and the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {

    /**
     * This is a getter, so each use returns the application Robolectric has set up for the test
     * that is running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own view model
     * and its own LiveData.
     */
    private val vm = ChatViewModel()
    /**
     * This is a getter, so it reads the catalog as it stands after logIn's reset, not as it was
     * when the instance was built.
     */
    private val lin get() = server.state.catalog.characters.first { it.id == 1001L }

    @Before
    fun logIn() {
        // The reset runs first, so the user and token below are created in freshly reset state.
        server.state.reset()
        user = server.state.addUser("B-chat-device")
        // The token is saved under the key "TOKEN" so that the view model's requests in these
        // tests run as this user.
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /** Clears [live], runs [call] and waits for its next value */
    private fun <T> result(live: LiveData<T>, call: () -> Unit): T {
        // Only the generic part of this cast is unchecked. A live that is not a MutableLiveData
        // would still throw ClassCastException here.
        @Suppress("UNCHECKED_CAST")
        (live as androidx.lifecycle.MutableLiveData<T?>).value = null
        // The shared error must be cleared too. An error left from an earlier call would otherwise
        // end the wait at once and be reported as this call's failure.
        vm.apiException.value = null
        call()
        waitUntil("a result") { live.value != null || vm.apiException.value != null }
        // A success returns the value. An error becomes an AssertionError that names its code, so
        // a refused send fails the test with "api error 602".
        return live.value ?: throw AssertionError("api error ${vm.apiException.value?.code}")
    }

    /**
     * Every send made through this helper goes to character 1001, so the history and intimacy
     * checks read that character's records.
     */
    private fun send(text: String) =
        result(vm.singleChatResult) { vm.singleChatCompletions(aiRoleId = 1001, text = text, operationId = "op", resourceId = "1001") }

    @Test
    fun openingAChatLoadsTheCharacterItsModeAndTheOpeningLine() {
        val role = result(vm.getAiAdConfigResult) { vm.getAiAdConfig("1001") }
        assertEquals("林晚晴", role.aiName)
        // Image paths come back as absolute URLs that start with the test server's base URL.
        assertTrue(role.bgImg!!.startsWith(server.baseUrl))
        assertEquals("22", result(vm.characterDetailResult) { vm.characterDetail("1001") }.age)
        assertEquals(1, result(vm.chatModeGetResult) { vm.chatModeGet(1001) }.chatMode)
        // No message has been sent yet, so the history holds one record: the character's opening
        // line, stored as an AI answer.
        val history = result(vm.getAiHistoryInfoResult) { vm.singleChatHistory(1, 20, "1001", role.openingRemarks) }
        assertEquals(listOf(lin.openingRemarks), history.records.map { it.aiAnswer })
    }

    @Test
    fun aSentMessageGetsAReplyFromTheCharacterAndBothStayInTheHistory() {
        // Each reply contains both the character's name and the user's words, and that is how the
        // assertions tell replies apart.
        val reply = send("今天下雨了，你在做什么？")
        assertTrue(reply.content!!.contains("林晚晴"))
        assertTrue(reply.content!!.contains("今天下雨了，你在做什么？"))
        // Another character answers the same words differently.
        val other = result(vm.singleChatResult) { vm.singleChatCompletions(2001, "今天下雨了，你在做什么？", "op", "2001") }
        assertTrue(other.content!!.contains("顾言深"))

        // This history is for 1001 only, so the 2001 exchange above is not in it.
        val history = result(vm.getAiHistoryInfoResult) { vm.singleChatHistory(1, 20, "1001", null) }
        assertEquals("今天下雨了，你在做什么？", history.records[0].userQuestion)
        assertEquals(reply.content, history.records[0].aiAnswer)
        // The reply's numeric recordId and the history's string id refer to the same record, so
        // they are compared as strings.
        assertEquals(reply.recordId.toString(), history.records[0].id)

        val added = result(vm.aiIntimacyAddResult) { vm.aiIntimacyAdd("1001", "send_message") }
        // This user starts with no intimacy, so one send_message action leaves intimacyAfter at 1.
        assertEquals(1, added.intimacyAfter)
    }

    @Test
    fun sendErrorsCarryTheCodesTheChatScreenHandles() {
        // This helper expects a failure. Unlike result, it waits only for apiException, so a send
        // that succeeded would never meet the wait.
        fun code(text: String): Int? {
            vm.apiException.value = null
            vm.singleChatCompletions(1001, text, "op", "1001")
            waitUntil("an error") { vm.apiException.value != null }
            return vm.apiException.value?.code
        }
        // Text made only of spaces is refused with 400.
        assertEquals(400, code("  "))
        assertEquals(602, code("我们去赌博吧"))
        // Each config change is undone before the next case, so each code below has one cause: a
        // locked role gives 606, a daily limit of 0 gives 607, and no free turns gives 601.
        server.state.chatConfig.lockedRoles += "1001"
        assertEquals(606, code("你好"))
        server.state.chatConfig.lockedRoles.clear()
        server.state.chatConfig.dailyLimit = 0
        assertEquals(607, code("你好"))
        server.state.chatConfig.dailyLimit = 200
        // This stays at 0 for the rest of the test, so every later send depends on the ad turns
        // granted next.
        server.state.chatConfig.freeTurnsPerRole = 0
        assertEquals(601, code("你好"))
        // A watched ad adds turns, once per ad group.
        assertTrue(result(vm.contentAiAdUnlockDetailAddResult) { vm.contentAiAdUnlockDetailAdd("1001", "continue", "g1", "continue_chat") })
        assertFalse(result(vm.contentAiAdUnlockDetailAddResult) { vm.contentAiAdUnlockDetailAdd("1001", "continue", "g1", "continue_chat") })
        // This send can only succeed because of those ad turns; send throws on any error code.
        send("你好")
        // Love mode needs VIP (603), then 10 coins a message (609).
        synchronized(server.state) { user.chat.unlockedModes["1001"] = mutableSetOf(3); user.chat.chatMode["1001"] = 3 }
        assertEquals(603, code("你好"))
        // 15 coins at 10 per message: one send leaves 5, and the next fails with 609 because 5 is
        // less than 10.
        synchronized(server.state) { user.vip = true; user.coins = 15 }
        send("你好")
        assertEquals(5L, synchronized(server.state) { user.coins })
        assertEquals(609, code("你好"))
    }

    @Test
    fun chatRecordsListTheLastMessagePerCharacterNewestFirstInPages() {
        // The sends go to 1001, then 2001, then 1001 again, so 1001's conversation is the newest
        // and its last message is the reply to the second 1001 send.
        send("第一句")
        result(vm.singleChatResult) { vm.singleChatCompletions(2001, "你好", "op", "2001") }
        val last = send("第二句")
        // This view model has its own LiveData, and result watches vm.apiException, so this test
        // waits by hand.
        val records = ChatRecordViewModel()
        // One record per page: page 1 must be 1001, the newest conversation, and page 2 must be
        // 2001.
        records.lastMessagePage(1, 1)
        waitUntil("page 1") { records.lastMessagePageResult.value != null }
        val page1 = records.lastMessagePageResult.value!!.records
        assertEquals(listOf(1001), page1.map { it.aid })
        assertEquals(last.content, page1[0].content)
        // Cleared so that page 1's value cannot satisfy the wait for page 2.
        records.lastMessagePageResult.value = null
        records.lastMessagePage(2, 1)
        waitUntil("page 2") { records.lastMessagePageResult.value != null }
        assertEquals(listOf(2001), records.lastMessagePageResult.value!!.records.map { it.aid })
    }

    @Test
    fun inspirationRepliesAndVoiceComeFromTheCharacterAndTheText() {
        val reply = send("你好")
        val ideas = result(vm.chatInspireRepliesResult) { vm.chatInspireReplies("1001") }
        assertTrue(ideas.any { it.contains("古诗词") })
        // One suggestion must quote the first 12 characters of the last reply.
        assertTrue(ideas.any { it.contains(reply.content!!.take(12)) })

        val shortUrl = result(vm.chatTtsResult) { vm.chatTts("1001", "你好", "1") }.fileUrl!!
        val longUrl = result(vm.chatTtsResult) { vm.chatTts("1001", reply.content!!, "2") }.fileUrl!!
        assertTrue(shortUrl.startsWith(server.baseUrl))
        // The audio files are fetched over HTTP from the test server.
        val short = URL(shortUrl).readBytes()
        val long = URL(longUrl).readBytes()
        // A RIFF file starts with these four bytes, the header used by WAV audio.
        assertEquals("RIFF", String(short, 0, 4))
        // The reply is much longer than the two-character input, so its audio file must be larger.
        assertTrue(long.size > short.size)
    }

    @Test
    fun aPictureIsDrawnForAReplyAndStaysOnItsRecord() {
        val reply = send("给我看看你的样子")
        val picture = result(vm.imageGenerationCreateResult) { vm.imageGenerationCreate(reply.recordId!!, 1001, "op", "r") }
        assertEquals(reply.recordId, picture.recordId)
        val history = result(vm.getAiHistoryInfoResult) { vm.singleChatHistory(1, 20, "1001", null) }
        // The picture's URL is stored on the reply's record, which is the first record in the
        // history.
        assertEquals(picture.imageUrl, history.records[0].imageUrl)
    }

    @Test
    fun clothesComeFromTheUnlockedAlbumAndBecomeTheBackground() {
        val album = result(vm.privateAlbumListResult) { vm.privateAlbumList("1001") }
        val open = album.filter { it.unlocked }
        // A new user has exactly two unlocked album pictures; the second one becomes the
        // background.
        assertEquals(2, open.size)
        assertTrue(result(vm.dressChangeSaveResult) { vm.dressChangeSave(1001, open[1].imageUrl!!, "r", "op") })
        assertEquals(open[1].imageUrl, result(vm.dressChangeGetResult) { vm.dressChangeGet("1001") }.dressBgUrl)
        // A locked picture is refused.
        vm.dressChangeSave(1001, album.last().imageUrl!!, "r", "op")
        waitUntil("the refusal") { vm.dressChangeSaveError.value != null }
    }

    @Test
    fun replyModesUnlockForMembersAndAreSaved() {
        vm.chatModeUnlock(1001, "g", 3, 1)
        // Without VIP, unlocking mode 3 ends in 603.
        waitUntil("603") { vm.apiException.value?.code == 603 }
        synchronized(server.state) { user.vip = true }
        // After VIP, the unlocked list is the default mode 1 plus mode 3.
        assertEquals(listOf(1, 3), result(vm.chatModeUnlockResult) { vm.chatModeUnlock(1001, "g", 3, 1) }.unlockedModes)
        val saved = result(vm.chatModeSaveResult) { vm.chatModeSave(1001, 3) }
        assertEquals(3, saved.chatMode)
        assertEquals("爱意模式", result(vm.chatSettingsResult) { vm.chatSettingsGet(1001L) }.chatModeName)
    }

    @Test
    fun transferIsAnsweredWithTheAmountAndKeptAsATransferRecord() {
        val reply = result(vm.singleChatResult) {
            // Empty text is accepted when the extra arguments describe a transfer: type 2, amount
            // 52.0 and a note.
            vm.singleChatCompletions(1001, "", "op", "1001", 2, 52.0, "买杯奶茶")
        }
        // The amount appears with two decimals, so 52.0 shows as "52.00".
        assertTrue(reply.content!!.contains("52.00") && reply.content!!.contains("买杯奶茶"))
        val record = result(vm.getAiHistoryInfoResult) { vm.singleChatHistory(1, 20, "1001", null) }.records[0]
        // The delta of 0.001 allows for floating-point error in the stored amount.
        assertEquals(52.0, record.transferAmount!!, 0.001)
    }

    @Test
    fun companionTimeAndAdsRaiseIntimacyUntilTheTasksAreDone() {
        // A new user has 3 undone tasks; claiming online_duration completes one, which leaves 2.
        assertEquals(3, result(vm.getUndoneCountResult) { vm.getUndoneCount("1001") }.undoneCount)
        val claimed = result(vm.aiIntimacyAddResult) { vm.aiIntimacyAdd("1001", "online_duration") }
        assertEquals(2, claimed.undoneCount)
        val boosted = result(vm.intimacyBoostByAdResult) { vm.intimacyBoostByAd("1001", "ad-1") }
        // The ad boost adds 10 to whatever intimacy the claim left, and the config call below
        // reports the same total.
        assertEquals(claimed.intimacyAfter + 10, boosted.currentIntimacy)
        assertEquals(boosted.currentIntimacy, result(vm.getAiAdConfigResult) { vm.getAiAdConfig("1001") }.intimacyValue)
    }

    @Test
    fun theHaremTakesRolesUntilItIsFullThenAfterExpanding() {
        // With a capacity of 1, a single join fills the harem.
        server.state.chatConfig.haremCapacity = 1
        assertFalse(result(vm.haremCheckJoinResult) { vm.haremCheckJoin("1001") }.needExpand)
        result(vm.haremJoinResult) { vm.haremJoin("1001", "op", "1001") }
        assertTrue(result(vm.haremCheckJoinResult) { vm.haremCheckJoin("1001") }.alreadyJoined)
        assertTrue(result(vm.haremCheckJoinResult) { vm.haremCheckJoin("1002") }.needExpand)
        // Expanding makes room, so 1002 can join on the next call.
        result(vm.haremExpandResult) { vm.haremExpand("op", "r") }
        result(vm.haremJoinResult) { vm.haremJoin("1002", "op", "1002") }
        assertTrue(result(vm.getAiAdConfigResult) { vm.getAiAdConfig("1002") }.joinedHarem)
    }

    @Test
    fun loveRecordAndGiftsFollowTheChat() {
        send("你好")
        val card = result(vm.loveRecordGenerateResult) { vm.loveRecordGenerate(1001, "op", "r") }
        // The first message was sent today, so the card counts one day of acquaintance.
        assertEquals(1, card.acquaintanceDays)
        assertTrue(card.compatibilityPercentage in 1..100)
        val gifts = result(vm.giftConfigListResult) { vm.giftConfigList() }
        // For a new user, the first gift is open and the second is locked.
        assertFalse(gifts.gift[0].lock)
        assertTrue(gifts.gift[1].lock)
        assertTrue(gifts.punishF.isNotEmpty() && gifts.punishM.isNotEmpty())
    }

    @Test
    fun customRoleListTellsTheChatWhichRolesAreTheUsers() {
        // The custom role is added straight to the user's state on the server.
        synchronized(server.state) { user.chat.customRoles += "1003" }
        assertEquals(listOf("1003"), result(vm.customRoleListResult) { vm.customRoleList() }.map { it.id })
        assertNotNull(vm.customRoleListResult.value)
    }
}
