package com.prisavik.studio.ui.activity

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 首页闪烁弹窗关闭时的插屏广告代理类
 */
class HomeFlickerCloseDelegate(
    adsViewModel: AdsViewModel,
    adPosition: String
) : IntersAdStateDelegate(
    adsViewModel,
    adPosition,
    startTimer = true
)
