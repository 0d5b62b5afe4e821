/*
 * Drives the seed plan screens: each public method starts one request through launchRequest,
 * writes the returned data into its own LiveData field on success and hands any failure to the
 * shared errorState. The repositories are built lazily, on the first method that needs them. The
 * methods share no state besides errorState, so they can run in any order, and a repeated call
 * overwrites the earlier value.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.seed.SeedClaimResultData
import com.prisavik.studio.data.model.remote.seed.SeedHomeData
import com.prisavik.studio.data.model.remote.seed.SeedMineData
import com.prisavik.studio.data.model.remote.seed.SeedSubmissionResultData
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.data.repository.CpaRepository
import com.prisavik.studio.data.repository.SeedRepository
import com.prisavik.studio.data.repository.SystemRepository
import com.prisavik.studio.data.repository.UserRepository
import java.io.File

/**
 * 播种计划 ViewModel（主页 / 上传凭证 / 领取）
 */
class SeedPlanViewModel : BaseViewModel() {

    /**
     * Constructing the ViewModel builds no repository; each one is created on first use and then
     * reused.
     */
    private val seedRepository: SeedRepository by lazy { SeedRepository() }
    private val cpaRepository: CpaRepository by lazy { CpaRepository() }
    private val userRepository: UserRepository by lazy { UserRepository() }
    private val systemRepository: SystemRepository by lazy { SystemRepository() }

    /**
     * Each result field holds only the latest successful value, and a failure leaves it unchanged.
     */
    val userInfoResult = MutableLiveData<UserInfoData>()
    val seedHomeResult = MutableLiveData<SeedHomeData>()
    val bannerListResult = MutableLiveData<List<BannerConfigData>>()
    val seedMineResult = MutableLiveData<SeedMineData>()
    val uploadImagesResult = MutableLiveData<List<String>>()
    val seedClaimResult = MutableLiveData<SeedClaimResultData>()
    val seedSubmissionResult = MutableLiveData<SeedSubmissionResultData>()

    /** 查询当前用户信息 */
    fun findUserInfo() {
        launchRequest({
            // Assigning value rather than posting means this block must run on the main thread, as
            // LiveData setValue requires.
            userInfoResult.value = userRepository.findUserInfo()
        }, { errorState.value = it })
    }

    /**
     * 查询轮播图
     */
    fun bannerList(bannerPosition: String?) {
        launchRequest({
            bannerListResult.value = systemRepository.bannerList(bannerPosition)
        }, { errorState.value = it })
    }

    /** 加载主页 */
    fun seedHome() {
        launchRequest({
            seedHomeResult.value = seedRepository.seedHome()
        }, { errorState.value = it })
    }

    /** 查询我的提交 */
    fun seedSubmissionMine() {
        launchRequest({
            seedMineResult.value = seedRepository.seedSubmissionMine()
        }, { errorState.value = it })
    }

    /**
     * 多图上传: 逐张申请凭证(taskCode=SEED_PLAN) → 七牛上传 → 返回上传结果列表
     *
     * @param files 待上传的图片
     */
    fun uploadSeedImages(files: List<File>) {
        launchRequest({
            // Files upload one after another in list order, so the results line up with the input;
            // for three files, index 0 holds the first file's result.
            val keys = files.map { file ->
                cpaRepository.upload(TASK_CODE_SEED, file)
            }
            // If any upload throws, this line is never reached, so observers never see a partial
            // list.
            uploadImagesResult.value = keys
        }, { errorState.value = it })
    }

    /** 提交: 截图地址、分享文案与所选奖励档位 */
    fun seedSubmission(evidenceImageUrls: List<String>, shareContent: String, selectedTierCode: String) {
        launchRequest({
            seedSubmissionResult.value = seedRepository.seedSubmission(evidenceImageUrls, shareContent, selectedTierCode)
        }, { errorState.value = it })
    }

    /**
     * 领取: 按提交记录 id 领取
     */
    fun seedClaim(submissionId: Long) {
        launchRequest({
            seedClaimResult.value = seedRepository.seedClaim(submissionId)
        }, { errorState.value = it })
    }

    companion object {
        // 申请上传凭证时使用的任务代码
        private const val TASK_CODE_SEED = "SEED_PLAN"
    }
}
