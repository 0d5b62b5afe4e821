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
    /**
     * Becomes true only on a valid reward and picks which behavior event the close sends.
     */
    var isComplete = false

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // Every close sends exactly one event: completion after a valid reward, otherwise failure,
        // including closes where onReward never ran.
        if (isComplete) {
            activity.viewModel.behaviorAdd(
                alias = BehaviorTrigger.AI_RENEW_ADS_DIALOG_COMPLETE.value,
                model = "other",
                ai = "other",
                scene = "续费解锁弹窗",
                status = "解锁视频完成",
                colRole = "",
                colAi = "",
                origin = "首页",
                chatState = ""
            )
        } else {
            // Same fields as the completion event; only the alias and status differ.
            activity.viewModel.behaviorAdd(
                alias = BehaviorTrigger.AI_RENEW_ADS_DIALOG_FAIL.value,
                model = "other",
                ai = "other",
                scene = "续费解锁弹窗",
                status = "解锁失败",
                colRole = "",
                colAi = "",
                origin = "首页",
                chatState = ""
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
        // The base reward handling runs before the flag is set, whatever the validity.
        super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
        if (isRewardValid) {
            isComplete = true
        }
    }
}
