package com.prisavik.studio.viewmodel.message

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.chat.IntimacyAddData
import com.prisavik.studio.data.model.remote.message.MessageListData
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.SystemRepository

/**
 * 消息页 ViewModel：最近聊天列表、看广告加亲密度、反馈
 */
class MessageViewModel : BaseViewModel() {

    private val contentRepository by lazy { ContentRepository() }
    private val systemRepository by lazy { SystemRepository() }

    val messageListResult = MutableLiveData<MessageListData>()
    val aiIntimacyAddResult = MutableLiveData<IntimacyAddData>()
    val submitUserFeedbackResult = MutableLiveData<Boolean>()

    /** 分页获取最近聊天，pageNo 从 1 开始 */
    fun messageList(pageNo: Int, pageSize: Int) {
        launchRequest({
            messageListResult.value = contentRepository.messageList(pageNo, pageSize)
        })
    }

    /** 增加亲密度；type 为 reward_video 等来源 */
    fun aiIntimacyAdd(aiId: String, type: String) {
        launchRequest({
            aiIntimacyAddResult.value = contentRepository.aiIntimacyAdd(aiId, type)
        })
    }

    fun submitUserFeedback(aiTask: String, interactiveScene: String, chatCelebrity: String) {
        launchRequest({
            submitUserFeedbackResult.value = systemRepository.submitUserFeedback(aiTask, interactiveScene, chatCelebrity)
        })
    }
}
