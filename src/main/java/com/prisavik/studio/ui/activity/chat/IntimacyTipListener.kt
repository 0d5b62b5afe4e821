/*
 * Answers the two buttons of the intimacy explanation dialog in the chat screen. Each button first
 * logs its click event. lookAds then shows a rewarded ad whose callback asks for an intimacy boost
 * for the current character and ad group. openVIP opens the membership screen.
 */
package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.widget.FrameLayout
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.chat.IntimacyExplanationDialog

class IntimacyTipListener(
    private val activity: MainChatActivity,
    private val adGroupId: String
) : IntimacyExplanationDialog.TipListener {
    override fun showNativeAdView(nativeAdView: FrameLayout) {
    }

    override fun lookAds() {
        activity.viewModel.behaviorAdd(
            BehaviorTrigger.AI_CHAT_INTIMACY_LOOK_ADS_CLICK.value,
            "other",
            "userClick",
            "亲密度说明弹框",
            "聊天页亲密度说明弹框的看视频涨亲密按钮点击",
            "聊天页亲密度说明弹框的看视频涨亲密按钮点击",
            "", "聊天页", ""
        )

        // The boost request sits in the delegate's callback, so it runs only when the shared
        // delegate calls it after the ad. The callback's Boolean argument is ignored, and the
        // false flag is passed straight to showRewardAd.
        AdShowManager.showRewardAd(
            activity,
            LookAdsRewardDelegate(
                adGroupId,
                activity.adsViewModel,
                AdTrigger.AI_INTIMACY_EXPLAIN.value,
                activity.loadingDialog
            ) {
                activity.viewModel.intimacyBoostByAd(activity.aiAdConfigId, adGroupId)
            },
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
            "", "聊天页", ""
        )

        activity.startActivity(
            Intent(
                activity,
                VipNewActivity::class.java
            )
        )
    }
}
