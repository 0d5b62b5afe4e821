package com.prisavik.studio.ui.activity.harem

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 解锁弹窗关闭插屏广告回调 - 触发播放插屏广告
 */
class UnlockCloseIntersAdDelegate(
    model: AdsViewModel,
    trigger: String
) : IntersAdStateDelegate(model, trigger)
