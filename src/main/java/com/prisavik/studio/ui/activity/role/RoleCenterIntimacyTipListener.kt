/*
 * Handles the intimacy explanation dialog's buttons for RoleCenterActivity. Each button first logs
 * a click through viewModel.behaviorAdd. The ad button then shows a reward ad whose callback
 * requests an intimacy boost for adGroupId. The VIP button opens VipNewActivity. The dialog's
 * bottom slot receives a native ad.
 */
package com.prisavik.studio.ui.activity.role

import android.content.Intent
import android.widget.FrameLayout
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.chat.IntimacyExplanationDialog

/**
 * 亲密度说明弹窗 TipListener
 * - 看广告 -> 加亲密度
 * - VIP 加速 -> VipNewActivity
 */
class RoleCenterIntimacyTipListener(
    private val activity: RoleCenterActivity,
    private val adGroupId: String
) : IntimacyExplanationDialog.TipListener {
    override fun lookAds() {
        // The click is logged before the ad is requested, so it is recorded even if no ad ends up
        // showing.
        activity.viewModel.behaviorAdd(
            BehaviorTrigger.AI_CHAT_INTIMACY_LOOK_ADS_CLICK.value,
            "other",
            "userClick",
            "亲密度说明弹框",
            "聊天页亲密度说明弹框的看视频涨亲密按钮点击",
            "聊天页亲密度说明弹框的看视频涨亲密按钮点击",
            "",
            "聊天页",
            ""
        )
        // onResult does not read its Boolean. Any callback from the delegate requests the boost
        // with activity.aiAdConfigId and adGroupId.
        AdShowManager.showRewardAd(
            activity,
            RoleCenterLookAdsDelegate(
                adGroupId = adGroupId,
                model = activity.adsViewModel,
                adTrigger = AdTrigger.AI_INTIMACY_EXPLAIN.value,
                dialog = activity.loadingDialog,
                onResult = {
                    activity.viewModel.intimacyBoostByAd(activity.aiAdConfigId, adGroupId)
                }
            ),
            false
        )
    }

    override fun openVIP() {
        activity.viewModel.behaviorAdd(
            BehaviorTrigger.AI_CHAT_INTIMACY_VIP_CLICK.value,
            "other",
            "userClick",
            "亲密度说明弹框",
            "聊天页亲密度说明弹框的开通会员加速按钮点击",
            "聊天页亲密度说明弹框的开通会员加速按钮点击",
            "",
            "聊天页",
            ""
        )
        // VipNewActivity starts without extras, only after the click is logged.
        val intent = Intent(activity, VipNewActivity::class.java)
        activity.startActivity(intent)
    }

    override fun showNativeAdView(nativeAdView: FrameLayout) {
        // This uses the AI_TIP_DIALOG_BOTTOM trigger, the same one as the confirm dialog, and
        // passes App.isVIP() so AdShowManager receives the membership state.
        AdShowManager.showNativeAd(
            activity = activity,
            container = nativeAdView!!,
            delegate = RoleCenterIntimacyNativeAdDelegate(
                model = activity.adsViewModel,
                adTrigger = AdTrigger.AI_TIP_DIALOG_BOTTOM.value
            ),
            isVip = App.isVIP()
        )
    }
}
