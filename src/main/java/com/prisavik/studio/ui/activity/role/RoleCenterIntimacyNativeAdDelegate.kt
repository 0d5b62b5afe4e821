package com.prisavik.studio.ui.activity.role

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 亲密度说明弹窗底部原生广告 Delegate
 */
class RoleCenterIntimacyNativeAdDelegate(
    model: AdsViewModel,
    adTrigger: String
) : NativeAdStateDelegate(model, adTrigger)
