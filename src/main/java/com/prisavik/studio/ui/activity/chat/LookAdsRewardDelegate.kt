/*
 * A plain rewarded-ad delegate with reward type 0 and no overrides. All behavior, including when
 * the callback runs, comes from RewardAdStateDelegate.
 */
package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class LookAdsRewardDelegate(
    adGroupId: String,
    adsViewModel: AdsViewModel,
    adTriggerValue: String,
    loadingDialog: LoadingDialog,
    onSendIntimacyBoost: (Boolean) -> Unit
) : RewardAdStateDelegate(adsViewModel, adTriggerValue, adGroupId, false, 0, loadingDialog, onSendIntimacyBoost)
