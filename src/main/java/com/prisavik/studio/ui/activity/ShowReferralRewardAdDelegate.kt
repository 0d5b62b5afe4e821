/*
 * Plays a referral reward ad and, once it closes with the reward arrived, reports completion to
 * the task screen's view model using a transaction id.
 */
package com.prisavik.studio.ui.activity

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 邀请奖励播放激励广告使用
 *
 */
class ShowReferralRewardAdDelegate(
    scene: String,
    private val activity: TaskActivity,
    model: AdsViewModel,
    adPosId: String,
    type: Int,
    dialog: LoadingDialog
) : RewardAdStateDelegate(model, scene, adPosId, false, loadingDialog = dialog) {

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        if (!isRewardArrived()){
            return
        }
        // The ad's unique id takes priority over the passed transId, and a null or empty result
        // skips the report entirely.
        val finalTransId = adEcpmInfo?.adUniqueId ?: transId
        if (!finalTransId.isNullOrEmpty()) {
            activity.viewModel.referralAdCompletion(finalTransId)
        }
    }
}
