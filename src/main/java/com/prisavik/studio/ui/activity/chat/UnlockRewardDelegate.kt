/*
 * A rewarded-ad delegate for the renewal unlock dialog that takes its reward type from the caller
 * instead of using a fixed value. It tracks a valid reward in its own isComplete flag, set in
 * onReward. When the ad closes, it uses that flag, not isRewardArrived, to log either a completion
 * or a failure event.
 */
package com.prisavik.studio.ui.activity.chat

import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class UnlockRewardDelegate(
    adGroupId: String,
    rewardType: Int,
    private val activity: MainChatActivity,
    model: AdsViewModel,
    adTrigger: String,
    dialog: LoadingDialog,
    function: (Boolean) -> Unit
) : RewardAdStateDelegate(model, adTrigger, adGroupId, false, rewardType, dialog, function) {
    /**
     * Starts false for each instance, so a closed ad with no valid reward logs the fail event.
     */
    var isComplete = false

    override fun onReward(
        adEcpmInfo: AdEcpmInfo?,
        transId: String?,
        isRewardValid: Boolean,
        rewardType: Int,
        extraInfo: Bundle?
    ) {
        // The base handling runs first, and only then is the valid reward noted here.
        super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
        if (isRewardValid) {
            isComplete = true
        }
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // For example, an ad closed early with no onReward call leaves isComplete false and takes
        // the fail branch.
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
}
