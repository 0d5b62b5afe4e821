package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Interstitial for the Unlock close, with startTimer true and no overrides. The placement is
 * supplied by the caller.
 */
class UnlockCloseAdDelegate(model: AdsViewModel, triggerValue: String) :
    IntersAdStateDelegate(model, triggerValue, startTimer = true)
