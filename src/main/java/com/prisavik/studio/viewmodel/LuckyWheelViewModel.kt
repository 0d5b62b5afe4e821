/*
 * Makes two ActivityRepository calls, each run by launchRequest and written to its own LiveData:
 * one loads the wheel info and one requests a spin tied to an ad group id.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.activity.LuckyWheelData
import com.prisavik.studio.data.model.remote.activity.LuckyWheelSpinData
import com.prisavik.studio.data.repository.ActivityRepository

/**
 * 幸运转盘 ViewModel：奖品与剩余次数、看完激励视频后抽奖
 */
class LuckyWheelViewModel : BaseViewModel() {

    private val activityRepository by lazy { ActivityRepository() }

    val luckyWheelResult = MutableLiveData<LuckyWheelData>()
    val luckyWheelSpinResult = MutableLiveData<LuckyWheelSpinData>()

    fun luckyWheelInfo() {
        launchRequest({ luckyWheelResult.value = activityRepository.luckyWheelInfo() })
    }

    /** groupId 为本次激励视频的广告组 id */
    fun luckyWheelSpin(groupId: String) {
        // A spin does not reload luckyWheelResult; call luckyWheelInfo again to show the new
        // count.
        launchRequest({ luckyWheelSpinResult.value = activityRepository.luckyWheelSpin(groupId) })
    }
}
