package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Interstitial for VipAfterUnlock close, with showLoaded true and no overrides.
 */
class VipAfterUnlockCloseAdDelegate(model: AdsViewModel, triggerValue: String) :
    IntersAdStateDelegate(model, triggerValue, showLoaded = true)
