package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * Adds no overrides. Ad lifecycle handling comes entirely from RewardAdStateDelegate, with type 0
 * and no loading.
 */
class LookAdsRewardDelegate(
    adGroupId: String,
    model: AdsViewModel,
    adTrigger: String,
    dialog: LoadingDialog,
    function: (Boolean) -> Unit
) : RewardAdStateDelegate(model, adTrigger, adGroupId, loading = false, type = 0, dialog, function)
