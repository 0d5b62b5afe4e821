/*
 * Backs the task and invite screen: user info through UserRepository, the invite panel, activity
 * and tier claims through SignRepository, banners through SystemRepository, and the referral task
 * through CpaRepository. Every referral action, whether query, ad completion, screenshot
 * submission or claim, ends by writing referralTaskStateResult, so the screen can draw progress
 * from that one LiveData.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.activity.InviteActivityData
import com.prisavik.studio.data.model.remote.activity.InviteClaimTierData
import com.prisavik.studio.data.model.remote.activity.InviteSharePanelData
import com.prisavik.studio.data.model.remote.cpa.ReferralClaimData
import com.prisavik.studio.data.model.remote.cpa.ReferralTaskStateData
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.data.repository.CpaRepository
import com.prisavik.studio.data.repository.SignRepository
import com.prisavik.studio.data.repository.SystemRepository
import com.prisavik.studio.data.repository.UserRepository

/**
 * 任务 / 邀请 ViewModel。转介绍截图上传见 ReferralUpload.kt（referralUploadImages）
 */
class TaskViewModel : BaseViewModel() {

    /**
     * Public, unlike the other three repositories, so code outside this class can call this same
     * instance.
     */
    val cpaRepository by lazy { CpaRepository() }
    private val signRepository by lazy { SignRepository() }
    private val systemRepository by lazy { SystemRepository() }
    private val userRepository by lazy { UserRepository() }

    /** 转介绍截图上传后的地址，顺序同所选文件 */
    val referralUploadResult = MutableLiveData<List<String>>()

    val userInfoResult = MutableLiveData<UserInfoData>()
    val inviteSharePanelResult = MutableLiveData<InviteSharePanelData>()
    val inviteActivityResult = MutableLiveData<InviteActivityData>()
    val inviteClaimTierResult = MutableLiveData<InviteClaimTierData>()
    val bannerListResult = MutableLiveData<List<BannerConfigData>>()

    /** 转介绍任务进度：查询、看完广告、提交截图后都会更新 */
    val referralTaskStateResult = MutableLiveData<ReferralTaskStateData>()
    val referralClaimResult = MutableLiveData<ReferralClaimData>()

    fun findUserInfo() {
        // Unlike SplashViewModel.findUserInfo, this only sets the LiveData and leaves App's user
        // fields unchanged.
        launchRequest({ userInfoResult.value = userRepository.findUserInfo() })
    }

    fun inviteSharePanel() {
        launchRequest({ inviteSharePanelResult.value = signRepository.inviteSharePanel() })
    }

    fun inviteActivity() {
        launchRequest({ inviteActivityResult.value = signRepository.inviteActivity() })
    }

    fun inviteClaimTier(tierId: Long) {
        // Claiming a tier does not reload inviteActivityResult; call inviteActivity again to show
        // the new state.
        launchRequest({ inviteClaimTierResult.value = signRepository.inviteClaimTier(tierId) })
    }

    fun bannerList(bannerPosition: String?) {
        // A null bannerPosition is passed on as null, and the repository decides what it selects.
        launchRequest({ bannerListResult.value = systemRepository.bannerList(bannerPosition) })
    }

    fun referralTaskState() {
        launchRequest({ referralTaskStateResult.value = cpaRepository.referralTaskState() })
    }

    /** 看完一次激励视频，transId 为广告唯一 id */
    fun referralAdCompletion(transId: String) {
        launchRequest({ referralTaskStateResult.value = cpaRepository.referralAdCompletion(transId) })
    }

    fun referralSubmit(taskCode: String, imageUrls: List<String>) {
        // imageUrls are passed on in the given order; the answer is the task state after
        // submission.
        launchRequest({ referralTaskStateResult.value = cpaRepository.referralSubmit(taskCode, imageUrls) })
    }

    /** 领取后重新查询进度 */
    fun referralClaim(taskCode: String) {
        launchRequest({
            referralClaimResult.value = cpaRepository.referralClaim(taskCode)
            // If the claim throws, this refresh does not run and referralTaskStateResult keeps its
            // earlier value.
            referralTaskStateResult.value = cpaRepository.referralTaskState()
        })
    }
}
