/*
 * Adds nothing beyond NativeAdStateDelegate, which receives the model and trigger value as given.
 */
package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class InsufficientAmountNativeAdDelegate(model: AdsViewModel, triggerValue: String) :
    NativeAdStateDelegate(model, triggerValue)
