package com.prisavik.studio.ui.activity

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 签到完成弹窗展示原生广告使用
 *
 */
class ShowNativeAdViewDelegate(
    model: AdsViewModel,
    adPosId: String
) : NativeAdStateDelegate(
    model,
    adPosId
)
