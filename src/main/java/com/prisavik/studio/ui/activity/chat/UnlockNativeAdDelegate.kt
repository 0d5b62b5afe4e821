/*
 * A plain NativeAdStateDelegate, built from the caller's model and trigger value with no
 * overrides.
 */
package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class UnlockNativeAdDelegate(model: AdsViewModel, triggerValue: String) :
    NativeAdStateDelegate(model, triggerValue)
