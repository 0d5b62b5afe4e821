/*
 * A native ad state delegate that forwards the view model and the caller's placement unchanged.
 */
package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class InsufficientNativeAdDelegate(viewModel: AdsViewModel, placement: String) :
    NativeAdStateDelegate(viewModel, placement)
