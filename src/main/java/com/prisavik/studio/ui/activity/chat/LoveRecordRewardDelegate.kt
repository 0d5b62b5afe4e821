/*
 * A rewarded-ad delegate with reward type 0 for unlocking a love record in the chat screen. After
 * the base close handling, it logs a failure event only when isRewardArrived reports no reward.
 * Success logs nothing here.
 */
package com.prisavik.studio.ui.activity.chat

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class LoveRecordRewardDelegate(
    adGroupId: String,
    private val activity: MainChatActivity,
    model: AdsViewModel,
    adTrigger: String,
    dialog: LoadingDialog,
    function: (Boolean) -> Unit
) : RewardAdStateDelegate(model, adTrigger, adGroupId, false, 0, dialog, function) {
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        if (!isRewardArrived()) {
            // The extra field joins the character's id and name. When aIDetailsData is null, both
            // parts are printed as "null".
            activity.viewModel.behaviorAdd(
                BehaviorTrigger.AI_LOVE_RECORD_EVENT.value,
                "other",
                "other",
                "单人聊天页",
                BehaviorTrigger.AI_LOVE_RECORD_EVENT.desc,
                BehaviorTrigger.AI_LOVE_RECORD_EVENT.desc,
                "恋爱记录解锁失败-${activity.aIDetailsData?.id}-${activity.aIDetailsData?.aiName}",
                "首页",
                ""
            )
        }
    }
}
