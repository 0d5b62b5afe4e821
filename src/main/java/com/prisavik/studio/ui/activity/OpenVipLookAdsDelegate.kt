/*
 * Rewarded ad delegate whose completed view, once the ad closes, adds one count to the chat
 * activity's open-VIP dialog for the given type. onReward records a valid reward in isComplete,
 * and onAdClose acts on it after the base close handling. A null callback becomes a no-op for the
 * base.
 */
package com.prisavik.studio.ui.activity

import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class OpenVipLookAdsDelegate(placement: String,
                                private val activity: ChatActivity,
                             private val type: Int?,
                                model: AdsViewModel,
                                scene: String,
                                dialog: LoadingDialog,
                                    callback: ((Boolean) -> Unit)? = null
): RewardAdStateDelegate(model, scene, placement, false, loadingDialog = dialog, rewardCallback = callback ?: {}) {
    var isComplete = false
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        if (isComplete) {
            // The ?. skips the count when the activity holds no dialog, and a null type is sent as
            // 0.
            activity.openVipDialog?.addCount(type = type ?: 0)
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
