package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Interstitial for VipAfterUnlock close, with startTimer true and no overrides.
 */
class VipAfterUnlockCloseAdDelegate(model: AdsViewModel, triggerValue: String) :
    IntersAdStateDelegate(model, triggerValue, startTimer = true)
