package com.prisavik.studio.ui.activity.chat

import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 激励广告关闭时，按是否获得奖励上报行为
 */
class UnlockSureRewardDelegate(
    adGroupId: String,
    type: Int,
    private val activity: TwoChatActivity,
    viewModel: AdsViewModel,
    placement: String,
    loadingDialog: LoadingDialog,
    onClosePostAction: ((Boolean) -> Unit)?
) : RewardAdStateDelegate(viewModel, placement, adGroupId, false, type, loadingDialog, onClosePostAction) {
    /**
     * Set only by a valid reward callback. If the ad closes without one, the flag stays false and
     * failure is reported.
     */
    var isComplete = false

    /**
     * The base close handling runs before the completion or failure event is reported.
     */
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, impressionId: String?) {
        super.onAdClose(adEcpmInfo, impressionId)
        // 根据激励广告是否完成，上报行为
        if (isComplete) {
            // 上报激励广告完成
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
            // 上报激励广告失败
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

    override fun onReward(adEcpmInfo: AdEcpmInfo?, impressionId: String?, isRewardValid: Boolean, rewardType: Int, ext: Bundle?){
        super.onReward(adEcpmInfo, impressionId, isRewardValid, rewardType, ext)
        // An invalid reward leaves the flag alone, so an earlier valid reward still counts.
        if (isRewardValid) {
            isComplete = true
        }
    }

}
