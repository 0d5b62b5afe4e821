package com.prisavik.studio.ui.activity.chat

import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Unlike the chat unlock delegate, rewardType comes from the caller instead of being fixed at 1.
 */
class ThereChatActivityUnlockRewardDelegate(
    adGroupId : String,
    rewardType: Int,
    private val activity: ThereChatActivity,
    viewModel: AdsViewModel,
    adTrigger: String,
    loadingDialog : LoadingDialog,
    showConfirmDialog : (Boolean) -> Unit
) : RewardAdStateDelegate(
    viewModel,
    adTrigger,
    adGroupId,
    false,
    rewardType,
    loadingDialog,
    showConfirmDialog
) {
    /**
     * Set only when a valid reward arrives and never cleared here, so it stays true for the life
     * of the instance.
     */
    var isComplete = false

    override fun onReward(
        adEcpmInfo: AdEcpmInfo,
        re_way: String,
        isRewardValid: Boolean,
        amount: Int,
        customData: Bundle
    ) {
        super.onReward(adEcpmInfo, re_way, isRewardValid, amount, customData)
        // An invalid reward leaves the flag false, so the later close is logged as a failure.
        if (isRewardValid) {
            isComplete = true
        }

    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, re_way: String?) {
        super.onAdClose(adEcpmInfo, re_way)
        // A failure here only logs; no gift dialog is offered.
        if (isComplete){
            activity.viewModel.behaviorAdd(
                trigger = BehaviorTrigger.AI_RENEW_ADS_DIALOG_COMPLETE.value,
                cat = "other",
                module = "other",
                pageName = "续费解锁弹窗",
                pageEntrance = "解锁视频完成",
                entranceType1 = "",
                entranceType2 = "",
                entranceType3 = "首页",
                entranceType4 = ""
            )
        }else{
            //获取奖励失败
            activity.viewModel.behaviorAdd(
                trigger = BehaviorTrigger.AI_RENEW_ADS_DIALOG_FAIL.value,
                cat = "other",
                module = "other",
                pageName = "续费解锁弹窗",
                pageEntrance = "解锁失败",
                entranceType1 = "",
                entranceType2 = "",
                entranceType3 = "首页",
                entranceType4 = ""
            )
        }
    }
}
