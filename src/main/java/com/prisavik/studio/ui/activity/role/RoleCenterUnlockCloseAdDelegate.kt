package com.prisavik.studio.ui.activity.role

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 解锁朋友圈流程中关闭插屏广告 Delegate
 */
class RoleCenterUnlockCloseAdDelegate(
    model: AdsViewModel,
    adTrigger: String
) : IntersAdStateDelegate(model, adTrigger)
