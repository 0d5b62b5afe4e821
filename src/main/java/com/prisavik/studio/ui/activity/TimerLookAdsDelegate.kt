/*
 * Rewarded ad delegate for the timer flow. It passes no reward callback, so the base keeps its own
 * default. After a valid reward, the close sets the chat activity's isRewardUp and requests an
 * intimacy add for aiAdConfigId with source "reward_video". The flag set in onReward is what links
 * the two callbacks.
 */
package com.prisavik.studio.ui.activity

import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class TimerLookAdsDelegate(placement: String,
                                private val activity: ChatActivity,
                                model: AdsViewModel,
                                scene: String,
                                dialog: LoadingDialog
): RewardAdStateDelegate(model, scene, placement, false, loadingDialog = dialog) {
    /**
     * Stays true once set, so each later close on this instance repeats the grant.
     */
    var isComplete = false

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        if (isComplete) {
            activity.isRewardUp = true
            activity.viewModel.aiIntimacyAdd(activity.aiAdConfigId, "reward_video")
        }
    }

    override fun onReward(
        adEcpmInfo: AdEcpmInfo?,
        transId: String?,
        isRewardValid: Boolean,
        rewardType: Int,
        extraInfo: Bundle?
    ) {
        super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
        if (isRewardValid) {
            isComplete = true
        }
    }
}
