package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Interstitial shown when the chat unlock dialog closes, with startTimer true.
 */
class ChatUnlockCloseAdDelegate(model: AdsViewModel, triggerValue: String) :
    IntersAdStateDelegate(model, triggerValue, startTimer = true)
