package com.prisavik.studio.ui.activity.harem

import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 激励广告回调 - 触发播放激励广告
 */
class PlayRewardAdDelegate(
    adGroupId: String,
    model: AdsViewModel,
    trigger: String,
    dialog: LoadingDialog,
    callback: (Boolean) -> Unit
) : RewardAdStateDelegate(
    model,
    trigger,
    adGroupId,
    false,
    0,
    dialog,
    callback
)
