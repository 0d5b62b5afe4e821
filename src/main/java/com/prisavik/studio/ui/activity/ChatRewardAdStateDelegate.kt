/*
 * Rewarded ad delegate for the chat screen that passes the nullable placement, as an empty string
 * if null, in the base's scene position. A valid reward in onReward sets isComplete. When it is
 * set, onAdClose marks the activity's isRewardUp and requests an intimacy add tagged
 * "reward_video" for the activity's aiAdConfigId.
 */
package com.prisavik.studio.ui.activity

import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class ChatRewardAdStateDelegate(private val activity: ChatActivity, model: AdsViewModel, placement: String?, dialog: LoadingDialog):
    RewardAdStateDelegate(model, placement.orEmpty(), loadingDialog = dialog) {
    var isComplete = false
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        if (isComplete) {
            // Flagged before the view model call, so the activity sees the reward even while the
            // intimacy request is still running.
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
