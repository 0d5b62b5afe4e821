/*
 * Logs the outcome of a rewarded video from the renewal unlock dialog, using reward type 1 in the
 * shared delegate. When the ad closes, it asks the base class whether the reward arrived. Success
 * logs a completion event. Failure logs a fail event and then offers the new-user gift dialog with
 * the "ad_fail_chat" source.
 */
package com.prisavik.studio.ui.activity.chat

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.manage.NewUserGiftManage
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class ChatUnlockRewardDelegate(
    adGroupId: String,
    private val activity: MainChatActivity,
    model: AdsViewModel,
    adTrigger: String,
    dialog: LoadingDialog,
    function: (Boolean) -> Unit
) : RewardAdStateDelegate(model, adTrigger, adGroupId, false, 1, dialog, function) {
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        if (isRewardArrived()) {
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

            // Runs only on the failure path, after the fail event has been logged, so the event is
            // recorded even if the gift dialog is not shown.
            NewUserGiftManage.showGiftDialogIfPurchasable(activity, "ad_fail_chat")
        }
    }
}
