/*
 * Forwards the ads view model and trigger to NativeAdStateDelegate unchanged.
 */
package com.prisavik.studio.ui.dialog

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

internal class UnlockNativeAdDelegate(
    model: AdsViewModel,
    adTrigger: String,
) : NativeAdStateDelegate(model, adTrigger)
