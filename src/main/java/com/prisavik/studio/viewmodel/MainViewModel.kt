/*
 * Runs the main screen's checks: version update and dismissing it through SystemRepository, and
 * the novice referral task through CpaRepository. Background checks go through launchWork with a
 * name, while ad completion and claiming go through launchRequest. Every task call writes
 * referralTaskStateResult, so one observer can track progress.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.SystemUpdataData
import com.prisavik.studio.data.model.remote.cpa.ReferralClaimData
import com.prisavik.studio.data.model.remote.cpa.ReferralTaskStateData
import com.prisavik.studio.data.repository.CpaRepository
import com.prisavik.studio.data.repository.SystemRepository

/**
 * 主页 ViewModel：版本更新、新手任务弹窗（转介绍任务）
 */
class MainViewModel : BaseViewModel() {

    private val systemRepository by lazy { SystemRepository() }
    private val cpaRepository by lazy { CpaRepository() }

    /** 有新版本时的更新信息 */
    val versionUpdateResult = MutableLiveData<SystemUpdataData>()

    /** 新手任务进度：查询、看完广告、领取后都会更新 */
    val referralTaskStateResult = MutableLiveData<ReferralTaskStateData>()
    val referralClaimResult = MutableLiveData<ReferralClaimData>()

    /** 进主页时查询，失败不提示 */
    fun versionCheck(versionCode: Long) {
        launchWork("versionCheck") {
            // Only the first entry of the returned list is used; an empty list leaves
            // versionUpdateResult untouched, so no update is offered.
            systemRepository.versionCheck(versionCode).firstOrNull()?.let { versionUpdateResult.value = it }
        }
    }

    /** 关闭本次版本更新提示 */
    fun closeVersionUpdate(subChannelId: String) {
        launchWork("closeVersionUpdate") { systemRepository.closeVersionUpdate(subChannelId) }
    }

    fun referralTaskState() {
        launchWork("referralTaskState") { referralTaskStateResult.value = cpaRepository.referralTaskState() }
    }

    /** 新手任务的激励视频看完后上报，eventId 为本次广告的标识 */
    fun adCompletion(eventId: String) {
        // The repository answers with the new task state, so no separate state query follows.
        launchRequest({ referralTaskStateResult.value = cpaRepository.referralAdCompletion(eventId) })
    }

    /** 领取后刷新任务进度 */
    fun referralClaim(taskCode: String) {
        launchRequest({
            referralClaimResult.value = cpaRepository.referralClaim(taskCode)
            // Skipped if the claim throws, because both calls share one block.
            referralTaskStateResult.value = cpaRepository.referralTaskState()
        })
    }
}
