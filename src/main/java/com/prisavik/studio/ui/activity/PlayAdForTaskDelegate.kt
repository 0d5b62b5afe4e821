package com.prisavik.studio.ui.activity

import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 任务播放激励广告使用
 *
 */
class PlayAdForTaskDelegate(
    scene: String,
    model: AdsViewModel,
    adPosId: String,
    dialog: LoadingDialog,
    onResult: (Boolean) -> Unit
) : RewardAdStateDelegate(model, scene, adPosId, false, loadingDialog = dialog, rewardCallback = onResult)
