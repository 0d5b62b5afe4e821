package com.prisavik.studio.ui.activity.harem

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 冷宫二次确认弹窗原生广告回调 - 触发播放原生广告
 */
class ColdPalaceNativeAdDelegate(
    model: AdsViewModel,
    trigger: String
) : NativeAdStateDelegate(model, trigger)
