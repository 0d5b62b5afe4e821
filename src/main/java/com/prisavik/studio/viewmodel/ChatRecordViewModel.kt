/*
 * Pages through each character's last message and adds intimacy for a character after an ad via
 * ChatRepository, and sends user feedback via SystemRepository; each result is written to its own
 * LiveData.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.chat.IntimacyAddData
import com.prisavik.studio.data.model.remote.chat.LastRecordData
import com.prisavik.studio.data.repository.ChatRepository
import com.prisavik.studio.data.repository.SystemRepository

/**
 * 聊天记录页 ViewModel：分页的每个角色最后一条消息、看广告加亲密度
 */
class ChatRecordViewModel : BaseViewModel() {

    private val chatRepository by lazy { ChatRepository() }
    private val systemRepository by lazy { SystemRepository() }

    val lastMessagePageResult = MutableLiveData<LastRecordData>()
    val aiIntimacyAddResult = MutableLiveData<IntimacyAddData>()
    val submitUserFeedbackResult = MutableLiveData<Boolean>()

    fun lastMessagePage(pageNo: Int, pageSize: Int) {
        // Each page replaces the previous value rather than adding to it, so joining pages into
        // one list is left to the observer.
        launchRequest({ lastMessagePageResult.value = chatRepository.lastMessagePage(pageNo, pageSize) })
    }

    /** 最近一次加亲密度的角色，再看一次广告时仍加给它 */
    var lastIntimacyAiId: String? = null
        /**
         * Only aiIntimacyAdd writes it; screens can read it but not set it.
         */
        private set

    fun aiIntimacyAdd(aiId: String, type: String) {
        // Set before the request is launched, so it holds this aiId even if the request then
        // fails.
        lastIntimacyAiId = aiId
        launchRequest({ aiIntimacyAddResult.value = chatRepository.aiIntimacyAdd(aiId, type) })
    }

    /** 提交反馈 */
    fun submitUserFeedback(aiTask: String, interactiveScene: String, chatCelebrity: String) {
        launchRequest({ submitUserFeedbackResult.value = systemRepository.submitUserFeedback(aiTask, interactiveScene, chatCelebrity) })
    }
}
