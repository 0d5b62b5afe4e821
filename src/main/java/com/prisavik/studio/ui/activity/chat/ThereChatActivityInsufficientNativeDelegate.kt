package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * NativeAdStateDelegate with no added behaviour; the caller supplies the trigger.
 */
internal class ThereChatActivityInsufficientNativeDelegate(
    viewModel: AdsViewModel,
    adTrigger: String,
) : NativeAdStateDelegate(
    viewModel,
    adTrigger
)
