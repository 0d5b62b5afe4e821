package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * IntersAdStateDelegate with reloadWhenClose fixed to true; the caller supplies the trigger.
 */
internal class ThereChatActivityPurchaseCloseDelegate(
    viewModel: AdsViewModel,
    adTrigger: String,
) : IntersAdStateDelegate(
    viewModel,
    adTrigger,
    reloadWhenClose = true
)
