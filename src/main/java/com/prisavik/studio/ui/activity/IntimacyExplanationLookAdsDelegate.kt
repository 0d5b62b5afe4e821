/*
 * Rewarded ad delegate for the intimacy explanation. A valid reward sets isComplete. On close, if
 * it is set, the delegate sets the chat activity's isRewardUp and asks its view model for an
 * intimacy add with the activity's aiAdConfigId and source "reward_video". A null callback becomes
 * a no-op for the base.
 */
package com.prisavik.studio.ui.activity

import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class IntimacyExplanationLookAdsDelegate(placement: String,
                                private val activity: ChatActivity,
                                model: AdsViewModel,
                                scene: String,
                                dialog: LoadingDialog,
                                    callback: ((Boolean) -> Unit)? = null
): RewardAdStateDelegate(model, scene, placement, false, loadingDialog = dialog, rewardCallback = callback ?: {}) {
    var isComplete = false
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // Only a reward marked valid before the close leads to the grant; otherwise the close only
        // runs the base handling.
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
