package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Interstitial delegate with showReward fixed to true. Only the placement varies between
 * instances.
 */
class PurchaseCurrencyCloseAdDelegate(viewModel: AdsViewModel, placement: String) :
    IntersAdStateDelegate(viewModel, placement, showReward = true)
