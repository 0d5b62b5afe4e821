package com.prisavik.studio.ui.activity.role

import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 看广告领取 Delegate
 */
class RoleCenterLookAdsDelegate(
    adGroupId: String,
    model: AdsViewModel,
    adTrigger: String,
    dialog: LoadingDialog,
    onResult: (Boolean) -> Unit
) : RewardAdStateDelegate(model, adTrigger, adGroupId, false, 0, dialog, onResult)
