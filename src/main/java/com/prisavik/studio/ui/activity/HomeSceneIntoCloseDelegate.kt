package com.prisavik.studio.ui.activity

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 首页进入场景
 */
class HomeSceneIntoCloseDelegate(
    adsViewModel: AdsViewModel,
    adPosition: String
): IntersAdStateDelegate(
    adsViewModel,
    adPosition,
    startTimer = true
)
