/*
 * Turns reward-ad callbacks into one success or failure report for the task screen through
 * notifyOnce, with the notified flag shared by reference with the caller.
 */
package com.prisavik.studio.ui.activity

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import kotlin.jvm.internal.Ref

/**
 * 任务播放激励广告使用，结果只通知一次
 *
 */
class PlayRewardAdDelegate(
    scene: String,
    private val notifyOnce: (Boolean) -> Unit,
    private val activity: TaskActivity,
    private val notified: Ref.BooleanRef,
    model: AdsViewModel,
    adPosId: String,
    dialog: LoadingDialog,
    onResult: (Boolean) -> Unit
) : RewardAdStateDelegate(
    isShowAd = false,
    model = model,
    adPosId = adPosId,
    scene = scene,
    dialog = dialog,
    type = 0,
    onResult = onResult
) {

    override fun onAdLoadError(errorCode: Int, errorMsg: String) {
        super.onAdLoadError(errorCode, errorMsg)
        notifyOnce.invoke(false)
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // A null adEcpmInfo closes the loading dialog here, and the same null check below is the
        // only case that reports true.
        if (adEcpmInfo == null) {
            activity.dismissLoadingDialog()
        }
        // Example: if the reward arrived but ecpm info is present, nothing is sent; if the reward
        // is missing, false is sent whatever adEcpmInfo holds.
        if (!notified.element) {
            val rewardArrived = isRewardArrived()
            if (rewardArrived) {
                if (adEcpmInfo == null) {
                    notifyOnce.invoke(true)
                }
            } else {
                notifyOnce.invoke(false)
            }
        }
    }

}
