package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Interstitial delegate with startTimer fixed to true. The placement is chosen by the caller.
 */
class InsufficientCloseAdDelegate(viewModel: AdsViewModel, placement: String) :
    IntersAdStateDelegate(viewModel, placement, startTimer = true)
