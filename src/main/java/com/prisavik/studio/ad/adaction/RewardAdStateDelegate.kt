/*
 * Listens to one rewarded-ad request and reports each stage of it through
 * AdsViewModel.uploadAdBehavior. Every report uses the same groupId, triggerPoint, lookAdNum and
 * isPreAd, and every AdEcpmInfo is stamped with this instance's adUniqueId. The owner calls
 * onAdRequest first: it shows the loading dialog, stops IntersTimer and clears isRewardArrived.
 * The SDK callbacks then dismiss the dialog, and onReward records a valid reward. onAdClose reads
 * that flag to choose between a close report, whose result reaches rewardCallback, and a skip
 * report. IntersTimer is restarted, when App.canStartIntersTimer allows it, only on load error or
 * close.
 */
package com.prisavik.studio.ad.adaction

import android.app.Dialog
import android.os.Bundle
import com.cssky.adadapter.listener.RewardAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdBehavior
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.Config
import com.prisavik.studio.ad.IntersTimer
import com.prisavik.studio.common.enum_.AdType
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.mainHandler
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import java.util.UUID

open class RewardAdStateDelegate(
    protected val viewModel: AdsViewModel,
    private val triggerPoint: String,
    private val groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    private val isPreAd: Boolean = false,
    private val lookAdNum: Int = -1,
    private val loadingDialog: Dialog?,
    private val rewardCallback: ((Boolean) -> Unit) = { }
) : RewardAdListener {

    private val TAG = "RewardAdStateDelegate"

    // Read both as isRewardArrived and isRewardArrived()
    @JvmField
    protected var isRewardArrived = false

    protected fun isRewardArrived(): Boolean = isRewardArrived
    // Generated once per instance and never regenerated, so all reports from one delegate,
    // including those after a second onAdRequest, share this id.
    protected var adUniqueId = UUID.randomUUID().toString()
    // Fallback requestId, also fixed per instance, used when the SDK supplies a null, empty or "0"
    // requestId.
    private val ksRequestId = AdIdGenerator.generateIdForKS()

    // Must run before the ad is loaded. Resetting isRewardArrived here keeps a reward from an
    // earlier request on this instance from counting. No SDK info exists yet, so the request
    // report is built locally with type REWARDED and Config.rewardPlacementID.
    fun onAdRequest() {
        IntersTimer.cancel()
        loadingDialog?.apply {
            show()
        }
        isRewardArrived = false
        val adEcpmInfo = AdEcpmInfo().apply {
            this.adUniqueId = this@RewardAdStateDelegate.adUniqueId
            this.adType = AdType.REWARDED.code.toString()
            this.placementId = Config.rewardPlacementID
        }
        LogUtil.d(TAG, "onAdRequest -> adEcpmInfo: $adEcpmInfo")
        ToastUtil.showMessage("按照提示完成任务，用心完成，即可领取福利哦~")
        viewModel.uploadAdBehavior(
            groupId,
            triggerPoint,
            AdBehavior.AD_REQUEST.type,
            App.instance.packageName,
            lookAdNum,
            isPreAd,
            adEcpmInfo
        )
    }

    // Ends the flow without any upload: the dialog is closed, a toast is shown and IntersTimer is
    // restarted if allowed.
    override fun onAdLoadError(errorCode: Int, errorMsg: String) {
        LogUtil.d(TAG, "onAdLoadError -> errorCode: $errorCode, errorMsg: $errorMsg")
        loadingDialog?.dismiss()
        ToastUtil.showMessage("广告获取失败，请稍后重试！")
        if (App.canStartIntersTimer) {
            IntersTimer.start()
        }
    }

    override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        // A null info returns before the dialog is dismissed, so the dialog then stays open until
        // a later callback closes it.
        if (adEcpmInfo == null) return
        LogUtil.d(TAG, "onAdShow -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        loadingDialog?.dismiss()
        adEcpmInfo.adUniqueId = adUniqueId
        // For example, null, "" or "0" become ksRequestId, while "123" is kept. Every callback
        // here that receives info applies the same rule.
        if (adEcpmInfo.requestId.isNullOrEmpty() || adEcpmInfo.requestId == "0") {
            adEcpmInfo.requestId = ksRequestId
        }

        // The show upload runs 100 ms later on mainHandler. The lambda holds the same adEcpmInfo
        // object, so changes made to it before then appear in the upload.
        mainHandler.postDelayed({
            viewModel.uploadAdBehavior(
                groupId,
                triggerPoint,
                AdBehavior.AD_SHOW.type,
                App.instance.packageName,
                lookAdNum,
                isPreAd,
                adEcpmInfo
            )
        }, 100)
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        if (adEcpmInfo == null) return
        LogUtil.d(TAG, "onAdClick -> adEcpmInfo: $adEcpmInfo ")
        adEcpmInfo.adUniqueId = adUniqueId
        if (adEcpmInfo.requestId.isNullOrEmpty() || adEcpmInfo.requestId == "0") {
            adEcpmInfo.requestId = ksRequestId
        }
        viewModel.uploadAdBehavior(
            groupId,
            triggerPoint,
            AdBehavior.AD_CLICK.type,
            App.instance.packageName,
            lookAdNum,
            isPreAd,
            adEcpmInfo
        )
    }

    // A skip only normalizes the info and uploads nothing. The skip report is sent from onAdClose
    // when no valid reward has arrived.
    override fun onSkippedVideo(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        if (adEcpmInfo == null) return
        LogUtil.d(TAG, "onSkippedVideo -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        loadingDialog?.dismiss()
        adEcpmInfo.adUniqueId = adUniqueId
        if (adEcpmInfo.requestId.isNullOrEmpty() || adEcpmInfo.requestId == "0") {
            adEcpmInfo.requestId = ksRequestId
        }
    }

    // Records the reward without uploading. An invalid reward leaves the flag unchanged rather
    // than clearing it. A null info returns before the flag is touched, so that reward never
    // counts.
    override fun onReward(
        adEcpmInfo: AdEcpmInfo?,
        transId: String?,
        isRewardValid: Boolean,
        rewardType: Int,
        extraInfo: Bundle?
    ) {
        if (adEcpmInfo == null) return
        LogUtil.d(
            TAG,
            "onReward -> adEcpmInfo: $adEcpmInfo, transId: $transId, isRewardValid: $isRewardValid, rewardType: $rewardType, extraInfo: $extraInfo"
        )
        adEcpmInfo.adUniqueId = adUniqueId
        if (adEcpmInfo.requestId.isNullOrEmpty() || adEcpmInfo.requestId == "0") {
            adEcpmInfo.requestId = ksRequestId
        }
        if (isRewardValid) {
            isRewardArrived = true
        }
    }

    // Only closes the dialog; no report is made for a playback error.
    override fun onVideoError(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        LogUtil.d(TAG, "onVideoError -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        loadingDialog?.dismiss()
    }

    override fun onVideoComplete(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        LogUtil.d(TAG, "onVideoComplete -> adEcpmInfo: $adEcpmInfo, transId: $transId")
    }

    // IntersTimer restarts before the null check, so it runs even when adEcpmInfo is null; the
    // dismissal and reports below do not.
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        if (App.canStartIntersTimer) {
            IntersTimer.start()
        }

        if (adEcpmInfo == null) return
        LogUtil.d(TAG, "onAdClose ->isRewardArrived: $isRewardArrived, adEcpmInfo: $adEcpmInfo, transId: $transId, ")
        loadingDialog?.dismiss()
        adEcpmInfo.adUniqueId = adUniqueId
        if (adEcpmInfo.requestId.isNullOrEmpty() || adEcpmInfo.requestId == "0") {
            adEcpmInfo.requestId = ksRequestId
        }

        // With a reward, the Boolean that uploadAdBehavior passes to its callback is forwarded to
        // rewardCallback. Without one, an AD_SKIP report is sent and rewardCallback is never
        // called.
        if (isRewardArrived) {
            ToastUtil.showMessage("观看完成，福利已发放，请查收✨")
            viewModel.uploadAdBehavior(
                groupId,
                triggerPoint,
                AdBehavior.AD_CLOSE.type,
                App.instance.packageName,
                lookAdNum,
                isPreAd,
                adEcpmInfo
            ) { rewardCallback(it) }
        } else {
            ToastUtil.showMessage("广告未看完，奖励未发放")
            viewModel.uploadAdBehavior(
                groupId,
                triggerPoint,
                AdBehavior.AD_SKIP.type,
                App.instance.packageName,
                lookAdNum,
                isPreAd,
                adEcpmInfo
            )

        }
    }
}
