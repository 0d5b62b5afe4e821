/*
 * Interstitial ad delegate for the given view model and position, with startTimer enabled; it adds
 * no behavior of its own.
 */
package com.prisavik.studio.ui.activity

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class FirstUnlockCloseDelegate(
    adsViewModel: AdsViewModel,
    adPosition: String
) : IntersAdStateDelegate(
    adsViewModel,
    adPosition,
    startTimer = true
)
