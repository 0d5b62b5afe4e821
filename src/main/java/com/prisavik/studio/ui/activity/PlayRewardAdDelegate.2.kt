package com.prisavik.studio.ui.activity

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import kotlin.jvm.internal.Ref

/**
 * 幸运转盘
 * 激励视频播放代理类
 */
class PlayRewardAdDelegate(
    private val notifyOnce: (success: Boolean) -> Unit,
    private val notified: Ref.BooleanRef,
    private val activity: LuckyWheelActivity,
    model: AdsViewModel,
    placeId: String,
    scene: String,
    dialog: LoadingDialog,
    callBack: (isAd:Boolean) -> Unit
) : RewardAdStateDelegate(model, placeId = placeId, scene = scene, showLoadingDialog = dialog, event = callBack) {

    override fun onAdLoadError(error: Int, message: String) {
        super.onAdLoadError(error, message)
        // 激励视频加载失败，回调 false
        notifyOnce(false)
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // Once a result has been reported, closing the ad reports nothing more.
        if (notified.element) return
        if (adEcpmInfo == null) {
            activity.dismissLoadingDialog()
        }
        // Closing without the reward arriving reports false.
        if (!isRewardArrived()) {
            notifyOnce(false)   // 未获得奖励,返回false
            return
        }
        // A reward is reported here only when there is no ecpm info.
        if (adEcpmInfo == null) {
            notifyOnce(true)
        }
    }
}
