package com.prisavik.studio.ui.activity

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Adds nothing of its own; passes model and sceneTag to NativeAdStateDelegate by name.
 */
class NativeAdViewDelegate(
    model: AdsViewModel,
    sceneTag: String
) : NativeAdStateDelegate(model, sceneTag)
