package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.widget.FrameLayout
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.ChatUnlockDialog

/**
 * Type 1 is renew and type 0 is ad unlock. Any other type makes button1 do nothing.
 */
class ChatUnlockTipListener(
    private val type: Int,
    private val activity: GroupChatActivity,
    private val aiId: String,
    private val adGroupId: String
) : ChatUnlockDialog.TipListener {
    override fun button1() {
        if (type == 1) {
            //续费解锁
            activity.startActivity(Intent(activity, VipNewActivity::class.java))
        } else if (type == 0) { //解锁
            AdShowManager.showRewardAd(
                activity,
                ChatUnlockRewardAdDelegate(
                    adGroupId,
                    activity,
                    activity.adsViewModel,
                    AdTrigger.AI_AGAIN_UNLOCK.value,
                    activity.loadingDialog
                ) {
                    // Reward callback that records a continue_chat unlock for this aiId and ad
                    // group.
                    activity.viewModel.contentAiAdUnlockDetailAdd(
                        aiId.toString(),
                        "continue",
                        adGroupId,
                        "continue_chat"
                    )
                },
                false
            )
        }
    }


    override fun button2() {
        activity.showPurchaseCurrencyialog()
    }


    override fun close() {
        // A non-VIP user closing the ad-unlock variant gets the VIP prompt instead of an
        // interstitial.
        if (type == 0 && !App.isVIP()) {
            activity.showVipDialogAfterUnlockClose()
        } else {
            // The current VIP flag is passed to AdShowManager with each ad request.
            AdShowManager.showIntersAd(
                activity, ChatUnlockCloseAdDelegate(
                    activity.adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
                ), App.isVIP()
            )
        }
    }

    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        // nativeAdView must be non-null, because the !! throws otherwise.
        AdShowManager.showNativeAd(
            activity, nativeAdView!!, ChatUnlockNativeAdDelegate(
                activity.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value
            ), App.isVIP()
        )
    }
}
