package com.prisavik.studio.ui.activity.harem

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 解锁弹窗原生广告回调 - 触发播放原生广告
 */
class UnlockNativeAdDelegate(
    model: AdsViewModel,
    trigger: String
) : NativeAdStateDelegate(model, trigger)
