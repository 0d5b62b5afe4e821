/*
 * Loads adventure status, starts an adventure with chosen roles and friends, and claims stage
 * rewards, each through one ActivityRepository call run by launchRequest. Starting and the refresh
 * after a claim both write adventureStatusResult, so one observer sees the state after any of the
 * three actions.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.activity.AdventureClaimData
import com.prisavik.studio.data.model.remote.activity.AdventureStatusData
import com.prisavik.studio.data.repository.ActivityRepository

/**
 * 历练 ViewModel：状态、组队开始、领取阶段奖励（领取后重新查询状态）
 */
class AdventureViewModel : BaseViewModel() {

    /**
     * Created on first use, so the repository is only built once a method runs.
     */
    private val activityRepository by lazy { ActivityRepository() }

    val adventureStatusResult = MutableLiveData<AdventureStatusData>()
    val adventureClaimResult = MutableLiveData<AdventureClaimData>()

    fun adventureStatus() {
        launchRequest({ adventureStatusResult.value = activityRepository.adventureStatus() })
    }

    fun adventureStart(roleIds: List<String>, friendIds: List<String>) {
        launchRequest({ adventureStatusResult.value = activityRepository.adventureStart(roleIds, friendIds) })
    }

    fun adventureClaim(stageId: Long) {
        launchRequest({
            adventureClaimResult.value = activityRepository.adventureClaim(stageId)
            // Runs only after the claim call returns; if the claim throws, the status refresh in
            // the same block is skipped.
            adventureStatusResult.value = activityRepository.adventureStatus()
        })
    }
}
