/*
 * Sends the user's three feedback answers through SystemRepository inside launchRequest and
 * publishes the repository's Boolean result to submitUserFeedbackResult; request errors go to the
 * shared errorState instead.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData

import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.repository.SystemRepository

class FeedbackViewModel : BaseViewModel() {

    private val systemRepository by lazy { SystemRepository() }

    val submitUserFeedbackResult = MutableLiveData<Boolean>()

    /**
     * 提交反馈
     * @param aiTask AI任务问题
     * @param interactiveScene 互动场景问题
     * @param chatCelebrity 聊天明星问题
     */
    fun submitUserFeedback(aiTask: String, interactiveScene: String, chatCelebrity: String) {
        launchRequest(
            {
                // The three strings are passed in the same order as the parameters, and an empty
                // answer is forwarded unchanged.
                val result = systemRepository.submitUserFeedback(
                    aiTask,
                    interactiveScene,
                    chatCelebrity
                )
                submitUserFeedbackResult.value = result
            },
            { errorMessage -> errorState.value = errorMessage }
        )
    }
}
