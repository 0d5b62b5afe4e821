package com.prisavik.studio.ui.activity

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 幸运转盘奖励弹框
 * 原生广告代理
 */
class NativeAdViewDelegate(model: AdsViewModel, placeId: String) : NativeAdStateDelegate(model, placeId = placeId)
