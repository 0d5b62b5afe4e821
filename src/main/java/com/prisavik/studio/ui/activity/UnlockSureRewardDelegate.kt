/*
 * Rewarded ad delegate that logs exactly one behavior event each time the ad closes, chosen by
 * whether a valid reward arrived first. onReward sets isComplete and onAdClose reads it after the
 * base close handling. The two events differ only in the trigger, AI_RENEW_ADS_DIALOG_COMPLETE or
 * AI_RENEW_ADS_DIALOG_FAIL, and in the fifth argument label. A null callback becomes a no-op for
 * the base.
 */
package com.prisavik.studio.ui.activity

import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * type is not passed on: the base delegate has no unFilledBgStyle.
 */
class UnlockSureRewardDelegate(placement: String,
                               type: Int,
                                private val activity: ChatActivity,
                                model: AdsViewModel,
                             scene: String,
                             dialog: LoadingDialog,
                               callback: ((Boolean) -> Unit)? = null
): RewardAdStateDelegate(model, scene, placement, false, loadingDialog = dialog, rewardCallback = callback ?: {}) {
    // Stays false when the close comes with no reward or an invalid one, which sends the close to
    // the fail event.
    var isComplete = false

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        if (isComplete) {
            // behaviorAdd takes these arguments by position, and this list matches the fail branch
            // except for the trigger and the fifth label, so a change to the signature needs both
            // calls updated together.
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
        if (isRewardValid) {
            isComplete = true
        }
    }
}
