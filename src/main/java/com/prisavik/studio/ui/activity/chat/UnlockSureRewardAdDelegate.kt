/*
 * Tracks whether a reward ad paid out, and logs a completed or failed event through the activity's
 * view model when the ad closes. onReward sets isComplete on a valid reward. onAdClose reads it
 * after the base class handling, so the result depends on onReward having run before the close.
 */
package com.prisavik.studio.ui.activity.chat

import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class UnlockSureRewardAdDelegate(
    adGroupId: String,
    rewardType: Int,
    private val activity: GroupChatActivity,
    model: AdsViewModel,
    triggerValue: String,
    dialog: LoadingDialog, function: (Boolean) -> Unit
) : RewardAdStateDelegate(
    model,
    triggerValue,
    adGroupId,
    false, rewardType, dialog, function
) {
    /**
     * Starts false and is never reset here. Once a valid reward is seen, a reused instance reports
     * completion on every later close.
     */
    var isComplete = false
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        if (isComplete) {
            activity.viewModel.behaviorAdd(
                BehaviorTrigger.AI_RENEW_ADS_DIALOG_COMPLETE.value,
                "other",
                "other",
                "续费解锁弹窗",
                "解锁视频完成",
                "",
                "",
                "首页",
                ""
            )
        } else {
            activity.viewModel.behaviorAdd(
                BehaviorTrigger.AI_RENEW_ADS_DIALOG_FAIL.value,
                "other",
                "other",
                "续费解锁弹窗",
                "解锁失败",
                "",
                "",
                "首页",
                ""
            )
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
        // An invalid reward leaves the flag as it was rather than clearing it. The base class
        // still receives every reward callback first.
        if (isRewardValid) {
            isComplete = true
        }
    }
}
