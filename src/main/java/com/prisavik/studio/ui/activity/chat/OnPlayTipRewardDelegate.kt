/*
 * A rewarded-ad delegate with reward type 0 that adds only an isRewardArrived call after the base
 * close handling.
 */
package com.prisavik.studio.ui.activity.chat

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class OnPlayTipRewardDelegate(
    adGroupId: String,
    adsViewModel: AdsViewModel,
    adTriggerValue: String,
    loadingDialog: LoadingDialog,
    onSendIntimacyBoost: (Boolean) -> Unit
) : RewardAdStateDelegate(adsViewModel, adTriggerValue, adGroupId, false, 0, loadingDialog, onSendIntimacyBoost) {
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // The result is not used, so only the call's own effects matter.
        isRewardArrived()
    }
}
