/*
 * Reward ad delegate for the moments unlock flow. It forwards fixed false and 0 along with the
 * group, trigger, loading dialog and callback. When the ad closes without a reward, it also logs
 * an unlock failure.
 */
package com.prisavik.studio.ui.activity.role

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 解锁朋友圈流程中看广告 Delegate
 */
class RoleCenterUnlockLookAdsDelegate(
    adGroupId: String,
    private val activity: RoleCenterActivity,
    model: AdsViewModel,
    adTrigger: String,
    dialog: LoadingDialog,
    onResult: (Boolean) -> Unit
) : RewardAdStateDelegate(model, adTrigger, adGroupId, false, 0, dialog, onResult) {
    // 关闭广告事件，未拿到奖励时上报解锁失败
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        // The base close handling runs first; isRewardArrived then decides whether to log.
        super.onAdClose(adEcpmInfo, transId)
        if (!isRewardArrived()) {
            // The text joins "朋友圈解锁失败", aiAdConfigId, "-" and aiName. A null aIDetailsData yields
            // "null" there.
            activity.viewModel.behaviorAdd(
                BehaviorTrigger.AI_FRIEND_EVENT.value,
                "other",
                "userClick",
                "精选页",
                BehaviorTrigger.AI_FRIEND_EVENT.desc,
                BehaviorTrigger.AI_FRIEND_EVENT.desc,
                "朋友圈解锁失败"+activity. aiAdConfigId + "-" + activity.aIDetailsData?.aiName,
                "启动页",
                ""
            )
        }
    }

}
