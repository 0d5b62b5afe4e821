package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Interstitial for the PurchaseCurrency close, with startTimer true and no overrides. Only the
 * placement varies between instances.
 */
class PurchaseCurrencyCloseAdDelegate(model: AdsViewModel, triggerValue: String) :
    IntersAdStateDelegate(model, triggerValue, startTimer = true)
