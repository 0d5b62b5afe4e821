package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Interstitial delegate with startTimer fixed to true. The caller supplies the placement.
 */
class FeedbackCloseAdDelegate(viewModel: AdsViewModel, placement: String) :
    IntersAdStateDelegate(viewModel, placement, startTimer = true)
