/*
 * Forwards its arguments to RewardAdStateDelegate unchanged and fixes the two remaining arguments
 * to false and 0.
 */
package com.prisavik.studio.ui.dialog

import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.viewmodel.ads.AdsViewModel

internal class UnlockLookAdsDelegate(
    model: AdsViewModel,
    adTrigger: String,
    groupId: String,
    loadingDialog: LoadingDialog,
    onSuccess: (Boolean) -> Unit,
) : RewardAdStateDelegate(model, adTrigger, groupId, false, 0, loadingDialog, onSuccess)
