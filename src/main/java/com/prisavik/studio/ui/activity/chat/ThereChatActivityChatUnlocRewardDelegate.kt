package com.prisavik.studio.ui.activity.chat

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.manage.NewUserGiftManage
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Passes false and reward type 1 to the base as fixed values; only the group id and trigger vary.
 */
class ThereChatActivityChatUnlocRewardDelegate(
    adGroupId : String,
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
    1,
    loadingDialog,
    showConfirmDialog
) {
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, re_way: String?) {
        // The base close handling runs before the outcome is logged.
        super.onAdClose(adEcpmInfo, re_way)
        // The outcome comes from the base's isRewardArrived(), not from a local flag as in the
        // unlock reward delegate.
        if (isRewardArrived()) {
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
            //未获得奖励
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

            // Only a close without reward offers the new-user gift, tagged "ad_fail_chat".
            NewUserGiftManage.showGiftDialogIfPurchasable(activity,"ad_fail_chat")
        }
    }
}
