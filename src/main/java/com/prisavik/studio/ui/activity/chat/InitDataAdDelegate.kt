package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Same as the other close delegates: startTimer is always true, and the placement comes from the
 * caller.
 */
class InitDataAdDelegate(viewModel: AdsViewModel, placement: String) :
    IntersAdStateDelegate(viewModel, placement, startTimer = true)
