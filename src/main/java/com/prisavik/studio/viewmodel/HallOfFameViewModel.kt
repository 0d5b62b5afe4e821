/*
 * 名人堂：分页拉取名人、记录看广告解锁名人、提交反馈。结果写入各自的 LiveData，失败进 errorState。
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData

import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.ranking.HallListData
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.SceneChatRepository
import com.prisavik.studio.data.repository.SystemRepository

/**
 * Holds three independent requests; none reads another's result, so they can be called in any
 * order.
 */
class HallOfFameViewModel : BaseViewModel() {

    private val contentRepository by lazy { ContentRepository() }
    private val sceneChatRepository by lazy { SceneChatRepository() }
    private val systemRepository by lazy { SystemRepository() }

    /**
     * Holds only the latest page; each celebrityHall call overwrites the earlier one.
     */
    val celebrityHallResult = MutableLiveData<HallListData>()
    val submitUserFeedbackResult = MutableLiveData<Boolean>()
    /**
     * Set from the repository's Boolean answer for the unlock record, not from the ad itself.
     */
    val contentAiAdUnlockDetailAddResult = MutableLiveData<Boolean>()

    /** 名人堂分页 */
    fun celebrityHall(pageNo: Int, pageSize: Int, gender: Int, aiName: String) {
        launchRequest({
            // All four filters go to the repository unchanged, so paging and the name filter are
            // decided there.
            celebrityHallResult.value = contentRepository.celebrityHall(pageNo, pageSize, gender, aiName)
        })
    }

    /** 看广告解锁的记录，groupId 为看完的激励广告组 */
    fun contentAiAdUnlockDetailAdd(aiAdConfigId: String, type: String, groupId: String, unlockType: String) {
        launchRequest({
            contentAiAdUnlockDetailAddResult.value =
                sceneChatRepository.contentAiAdUnlockDetailAdd(aiAdConfigId, type, groupId, unlockType)
        })
    }

    /** 反馈：想要的角色、场景、名人 */
    fun submitUserFeedback(people: String, scene: String, halloffame: String) {
        launchRequest({
            // The repository takes the three texts by position, so their order here decides which
            // field each one fills.
            submitUserFeedbackResult.value = systemRepository.submitUserFeedback(people, scene, halloffame)
        })
    }
}
