/*
 * A native ad state delegate that passes the view model and the caller-chosen placement straight
 * through.
 */
package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class UnlockLoadNativeAdDelegate(viewModel: AdsViewModel, placement: String) :
    NativeAdStateDelegate(viewModel, placement)
