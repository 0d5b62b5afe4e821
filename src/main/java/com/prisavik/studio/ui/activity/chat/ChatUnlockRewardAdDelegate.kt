/*
 * Logs one of two behavior events through the activity's view model when a reward ad closes,
 * chosen by the inherited isRewardArrived flag. The base class's close handling runs first. The
 * other constructor values go straight to RewardAdStateDelegate, with false and 1 fixed.
 */
package com.prisavik.studio.ui.activity.chat

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.manage.NewUserGiftManage
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class ChatUnlockRewardAdDelegate(
    adGroupId: String,
    private val activity: GroupChatActivity,
    model: AdsViewModel,
    triggerValue: String,
    dialog: LoadingDialog,
    function: (Boolean) -> Unit
) : RewardAdStateDelegate(
    model, triggerValue, adGroupId, false, 1, dialog, function
) {
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // The two behaviorAdd calls differ only in the trigger and the fifth argument. The failure
        // branch also passes the request on to the new-user gift check.
        if (isRewardArrived) {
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
            // Runs after the failure event is logged and tags the request as ad_fail_chat. Whether
            // a dialog appears is decided inside NewUserGiftManage.
            NewUserGiftManage.showGiftDialogIfPurchasable(activity, "ad_fail_chat")
        }
    }
}
