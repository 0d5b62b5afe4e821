/*
 * Interstitial ad delegate for a scene that always passes startTimer = true to its base.
 */
package com.prisavik.studio.ui.activity

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class OpenVipCloseAdDelegate(model: AdsViewModel, scene: String):
    IntersAdStateDelegate(model, scene, startTimer = true)
