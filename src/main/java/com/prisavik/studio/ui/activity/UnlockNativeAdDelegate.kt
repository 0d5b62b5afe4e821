/*
 * Native ad delegate that adds nothing to its base beyond fixing model and scene.
 */
package com.prisavik.studio.ui.activity

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class UnlockNativeAdDelegate(model: AdsViewModel, scene: String):
    NativeAdStateDelegate(model, scene)
