/*
 * Two-person scene chat: joins the scene's chat room, loads its history and remaining rounds,
 * streams replies (pieces to chatCompletionsChunk, the whole reply to chatCompletionsFullResult,
 * its record to finalChatRecord), records a "continue" ad unlock and sends feedback.
 * ThereChatViewModel has the same surface.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.data.model.remote.chat.ChatCompletionsData
import com.prisavik.studio.data.model.remote.chat.ChatCountData
import com.prisavik.studio.data.model.remote.chat.ChatFinalRecordData
import com.prisavik.studio.data.model.remote.chat.ChatRoomData
import com.prisavik.studio.data.model.remote.user.AIHistoryData
import com.prisavik.studio.data.repository.SceneChatRepository
import com.prisavik.studio.data.repository.SystemRepository

/**
 * Open so ThereChatViewModel can inherit every request unchanged; the three-person case differs
 * only in the aiId and activityId strings passed in.
 */
open class TwoChatViewModel : BaseViewModel() {

    private val repository by lazy { SceneChatRepository() }
    private val systemRepository by lazy { SystemRepository() }

    /**
     * Receives each streamed piece in turn and overwrites the previous one, so an observer must
     * append pieces itself, and an inactive observer sees only the latest piece.
     */
    val chatCompletionsChunk = MutableLiveData<String>()
    val chatCompletionsFullResult = MutableLiveData<ChatCompletionsData>()
    val finalChatRecord = MutableLiveData<ChatFinalRecordData>()
    val contentAiAdUnlockDetailAddResult = MutableLiveData<Boolean>()
    val aiChatAddResult = MutableLiveData<ChatRoomData>()
    val aiChatDetailResult = MutableLiveData<ChatCountData>()
    val getAiHistoryInfoResult = MutableLiveData<AIHistoryData>()
    val submitUserFeedbackResult = MutableLiveData<Boolean>()

    /** 加入场景聊天，aiId 三人场景为 "a,b" */
    fun aiChatAdd(sceneId: String, aiId: String) {
        launchRequest({ aiChatAddResult.value = repository.aiChatAdd(sceneId, aiId) })
    }

    /** 剩余聊天次数 */
    fun aiChatDetail(chatId: String) {
        // Only reads the count; sending a message does not refresh it, so callers query again to
        // see the new count.
        launchRequest({ aiChatDetailResult.value = repository.aiChatDetail(chatId) })
    }

    fun getAiHistoryInfo(pageNo: Int, pageSize: Int, chatId: String) {
        launchRequest({ getAiHistoryInfoResult.value = repository.getAiHistoryInfo(pageNo, pageSize, chatId) })
    }

    /** 流式聊天，messages 为整段对话 */
    fun chatCompletions(aiId: String, messages: List<MessageListRequest>, chatId: String, recordId: String, sceneType: String) {
        launchRequest({
            // The trailing lambda is called with each piece's text, and the final record is only
            // available once this call returns.
            val record = repository.chatCompletions(aiId, messages, chatId, recordId, sceneType) {
                // Uses .value, which LiveData accepts only on the main thread, so the callback has
                // to run there.
                chatCompletionsChunk.value = it
            }
            // finalChatRecord is set before chatCompletionsFullResult, so an observer of the full
            // reply can already read the record.
            finalChatRecord.value = record
            // The full reply is built from record.content alone, not from the joined pieces.
            chatCompletionsFullResult.value = ChatCompletionsData(record.content)
        })
    }

    /** 看广告续聊：activityId 为角色（三人场景 "a,b"） */
    fun contentAiAdUnlockDetailAdd(activityId: String, actionCode: String, adGroupId: String, codeTriggerScene: String) {
        launchRequest({
            // Arguments are passed on in order; the Boolean is whatever the repository reports for
            // the unlock record.
            contentAiAdUnlockDetailAddResult.value =
                repository.contentAiAdUnlockDetailAdd(activityId, actionCode, adGroupId, codeTriggerScene)
        })
    }

    fun submitUserFeedback(aiTask: String, interactiveScene: String, chatCelebrity: String) {
        launchRequest({
            submitUserFeedbackResult.value = systemRepository.submitUserFeedback(aiTask, interactiveScene, chatCelebrity)
        })
    }
}
