package com.prisavik.studio.ui.activity

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import kotlin.jvm.internal.Ref

/**
 * Reports the ad outcome through notifyOnce; a load error always reports false.
 */
class PlayRewardAdDelegate(
    adId: String,
    private val notifyOnce: (Boolean) -> Unit,
    private val notified: Ref.BooleanRef,
    model: AdsViewModel,
    sceneTag: String,
    loadingDialog: LoadingDialog,
    onResult: (Boolean) -> Unit
) : RewardAdStateDelegate(
    model,
    sceneTag,
    adId,
    false,
    0,
    loadingDialog,
    onResult
) {

    override fun onAdLoadError(errorCode: Int, errorMsg: String) {
        super.onAdLoadError(errorCode, errorMsg)
        notifyOnce(false)
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // Nothing more is sent once notified.element is set. A rewarded close reports true only
        // when adEcpmInfo is null.
        if (!notified.element) {
            if (!isRewardArrived()) {
                notifyOnce(false)
            } else if (adEcpmInfo == null) {
                notifyOnce(true)
            }
        }
    }
}
