package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Interstitial delegate with showReward fixed to true. The placement is supplied by the caller.
 */
class UnlockCloseAdDelegate(viewModel: AdsViewModel, placement: String) :
    IntersAdStateDelegate(viewModel, placement, showReward = true)
