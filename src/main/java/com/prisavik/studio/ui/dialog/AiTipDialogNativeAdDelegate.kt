package com.prisavik.studio.ui.dialog

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/** 心动币不足弹窗底部原生广告使用的 [NativeAdStateDelegate]。 */
internal class AiTipDialogNativeAdDelegate(
    adsViewModel: AdsViewModel,
    adChannelKey: String,
) : NativeAdStateDelegate(adsViewModel, adChannelKey)
