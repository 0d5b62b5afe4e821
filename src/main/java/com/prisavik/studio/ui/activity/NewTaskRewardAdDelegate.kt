/*
 * When a reward ad closes, this class passes an id to the new-task dialog, but only if the base
 * class reports that the reward arrived.
 */
package com.prisavik.studio.ui.activity

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.ui.dialog.NewTaskDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class NewTaskRewardAdDelegate(
    private val newTaskDialog: NewTaskDialog,
    adsViewModel: AdsViewModel,
    adPosition: String,
    adCode: String,
    rewardType: Int,
    loadingDialog: LoadingDialog?
): RewardAdStateDelegate(adsViewModel, adPosition, adCode, loadingDialog = loadingDialog) {

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        //观看完整视频时
        if (isRewardArrived()) {
            // The id comes from the ad's adUniqueId when it is present, otherwise from transId.
            // For example, transId "t1" with adUniqueId "u9" reports "u9".
            var newTransId = transId
            adEcpmInfo?.let {
                if (it.adUniqueId != null) {
                    newTransId = it.adUniqueId
                }
            }

            // If the id is null or empty there is nothing to pass, so the dialog is not called.
            if (!newTransId.isNullOrEmpty()) {
                newTransId?.let {
                    newTaskDialog.rewardAdComplete(it)
                }
            }
        }
    }
}
