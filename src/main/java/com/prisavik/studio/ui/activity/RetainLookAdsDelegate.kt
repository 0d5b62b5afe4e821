/*
 * Rewarded ad delegate that dismisses the retain dialog after the ad closes on a valid reward. The
 * dialog arrives through a Ref.ObjectRef holder rather than directly, and its element is read only
 * at close time, so the holder can be filled after this delegate is built. A null callback becomes
 * a no-op for the base.
 */
package com.prisavik.studio.ui.activity

import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.ui.dialog.chat.RetainDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import kotlin.jvm.internal.Ref

class RetainLookAdsDelegate(
    placement: String,
    private val retainDialog: Ref.ObjectRef<RetainDialog>,
    model: AdsViewModel, scene: String, dialog: LoadingDialog, callback: ((Boolean) -> Unit)? = null
): RewardAdStateDelegate(model, scene, placement, false, loadingDialog = dialog, rewardCallback = callback ?: {}) {
    var isComplete = false
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // Without a valid reward the dialog stays open.
        if (isComplete) {
            retainDialog.element.dismiss()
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
