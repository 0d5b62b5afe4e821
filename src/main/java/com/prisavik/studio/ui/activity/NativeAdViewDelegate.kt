package com.prisavik.studio.ui.activity

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 幸运转盘奖励弹框
 * 原生广告代理
 * Adds nothing of its own; passes model and sceneTag on to NativeAdStateDelegate as its view
 * model and trigger point.
 */
class NativeAdViewDelegate(
    model: AdsViewModel,
    sceneTag: String
) : NativeAdStateDelegate(model, sceneTag)
