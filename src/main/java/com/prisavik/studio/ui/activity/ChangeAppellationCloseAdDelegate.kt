/*
 * Interstitial ad delegate with startTimer on, turning a null scene into an empty string for the
 * base.
 */
package com.prisavik.studio.ui.activity

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class ChangeAppellationCloseAdDelegate(model: AdsViewModel,
                                       scene: String?):
    IntersAdStateDelegate(model, scene.orEmpty(), startTimer = true)
