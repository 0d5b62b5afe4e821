/*
 * Native ad delegate that accepts a nullable scene and hands the base an empty string instead.
 */
package com.prisavik.studio.ui.activity

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class ChangeAppellationNativeAdDelegate(
    model: AdsViewModel,
    scene: String?
): NativeAdStateDelegate(model, scene.orEmpty())
