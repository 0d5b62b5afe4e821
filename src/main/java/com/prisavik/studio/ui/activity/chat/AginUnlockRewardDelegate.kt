/*
 * Handles a rewarded video shown from the unlock dialog in the chat screen, using the shared
 * reward-ad delegate with a fixed reward type of 0. onReward notes whether a valid reward arrived.
 * onAdClose later reads that note to add intimacy, reload the character detail and close the
 * dialog.
 */
package com.prisavik.studio.ui.activity.chat

import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.ui.dialog.chat.AginUnlockDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class AginUnlockRewardDelegate(
    adGroupId: String,
    private val activity: MainChatActivity,
    private val aginUnlockDialog: AginUnlockDialog,
    model: AdsViewModel,
    adTrigger: String,
    dialog: LoadingDialog,
    function: (Boolean) -> Unit
) : RewardAdStateDelegate(model, adTrigger, adGroupId, false, 0, dialog, function) {
    /**
     * Stays false unless onReward receives a valid reward, and only onAdClose reads it.
     */
    var isComplete = false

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

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // All work is skipped when the activity is finishing or destroyed, so no view model call
        // or dismiss runs against a dead screen. It is also skipped when no valid reward came.
        if (!activity.isFinishing && !activity.isDestroyed && isComplete) {
            activity.viewModel.aiIntimacyAdd(
                activity.aiAdConfigId,
                "reward_video"
            )
            activity.viewModel.characterDetail(activity.aiAdConfigId)
            aginUnlockDialog.dismiss()
        }
    }
}
