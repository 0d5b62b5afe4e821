package com.prisavik.studio.ui.activity.role

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 更多菜单关闭插屏广告 Delegate
 */
class RoleCenterMoreCloseAdDelegate(
    model: AdsViewModel,
    adTrigger: String
) : IntersAdStateDelegate(model, adTrigger)
