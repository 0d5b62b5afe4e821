/*
 * One class for the three reward-ad delegates of this name: each constructor below is one of them. The
 * outcome goes out through notifyOnce, and the notified flag is shared by reference with the
 * caller: a load error reports false; a close without the reward reports false; a rewarded close
 * reports true only when adEcpmInfo is null (otherwise the result arrives through onResult, after
 * the close upload).
 */
package com.prisavik.studio.ui.activity

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import kotlin.jvm.internal.Ref

/**
 * 激励视频播放代理类，结果只通知一次
 */
class PlayRewardAdDelegate private constructor(
    private val notifyOnce: (Boolean) -> Unit,
    private val notified: Ref.BooleanRef,
    private val host: BaseActivity<*, *>?,
    /** 任务页：关闭时无论是否已通知都关闭加载框；幸运转盘：已通知则不再处理 */
    private val dismissBeforeCheck: Boolean,
    model: AdsViewModel,
    triggerPoint: String,
    groupId: String,
    loadingDialog: LoadingDialog,
    onResult: (Boolean) -> Unit
) : RewardAdStateDelegate(model, triggerPoint, groupId, false, 0, loadingDialog, onResult) {

    /** 无宿主页面 */
    constructor(
        adId: String,
        notifyOnce: (Boolean) -> Unit,
        notified: Ref.BooleanRef,
        model: AdsViewModel,
        sceneTag: String,
        loadingDialog: LoadingDialog,
        onResult: (Boolean) -> Unit
    ) : this(notifyOnce, notified, null, false, model, sceneTag, adId, loadingDialog, onResult)

    /** 幸运转盘 */
    constructor(
        notifyOnce: (success: Boolean) -> Unit,
        notified: Ref.BooleanRef,
        activity: LuckyWheelActivity,
        model: AdsViewModel,
        placeId: String,
        scene: String,
        dialog: LoadingDialog,
        callBack: (isAd: Boolean) -> Unit
    ) : this(notifyOnce, notified, activity, false, model, scene, placeId, dialog, callBack)

    /** 任务页 */
    constructor(
        scene: String,
        notifyOnce: (Boolean) -> Unit,
        activity: TaskActivity,
        notified: Ref.BooleanRef,
        model: AdsViewModel,
        adPosId: String,
        dialog: LoadingDialog,
        onResult: (Boolean) -> Unit
    ) : this(notifyOnce, notified, activity, true, model, scene, adPosId, dialog, onResult)

    override fun onAdLoadError(errorCode: Int, errorMsg: String) {
        super.onAdLoadError(errorCode, errorMsg)
        // 激励视频加载失败，回调 false
        notifyOnce(false)
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // A null adEcpmInfo closes the host's loading dialog here, since the base only closes it
        // when the info is present.
        if (adEcpmInfo == null && (dismissBeforeCheck || !notified.element)) {
            host?.dismissLoadingDialog()
        }
        // Once a result has been reported, closing the ad reports nothing more.
        if (notified.element) return
        if (!isRewardArrived) {
            notifyOnce(false)   // 未获得奖励,返回false
        } else if (adEcpmInfo == null) {
            notifyOnce(true)
        }
    }
}
