/*
 * Adds no behaviour of its own: the model and trigger value go unchanged to NativeAdStateDelegate.
 */
package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class ChatUnlockNativeAdDelegate(model: AdsViewModel, triggerValue: String) :
    NativeAdStateDelegate(model, triggerValue)
