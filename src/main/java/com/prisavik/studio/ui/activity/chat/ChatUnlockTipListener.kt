/*
 * Answers the chat unlock dialog's buttons for MainChatActivity, with type choosing what the first
 * button does. A type of 1 opens VipNewActivity, 0 shows a reward ad whose callback records a
 * continue_chat unlock detail, and any other value does nothing. The second button always opens
 * the currency purchase dialog. Closing can lead on to a VIP offer.
 */
package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.widget.FrameLayout
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.ChatUnlockDialog

class ChatUnlockTipListener(
    private val type: Int,
    private val activity: MainChatActivity,
    private val adGroupId: String
) : ChatUnlockDialog.TipListener {
    override fun showNativeAdView(nativeAdView: FrameLayout?) {
    }

    override fun button1() {
        if (type == 1) {
            activity.startActivity(
                Intent(
                    activity,
                    VipNewActivity::class.java
                )
            )
        } else if (type == 0) {
            // The placement is AI_AGAIN_UNLOCK and the activity's loading dialog is handed over.
            // adGroupId is used both to pick the ad and in the recorded unlock detail.
            AdShowManager.showRewardAd(
                activity,
                ChatUnlockRewardDelegate(
                    adGroupId,
                    activity,
                    activity.adsViewModel,
                    AdTrigger.AI_AGAIN_UNLOCK.value,
                    activity.loadingDialog
                ) {
                    activity.viewModel.contentAiAdUnlockDetailAdd(
                        activity.aiAdConfigId,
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
        activity.showPurchaseCurrencyDialog()
    }

    override fun close() {
        // Acts only when type is 0 and the user is not VIP. With type 1, or for a VIP user,
        // closing does nothing further.
        if (type == 0 && !App.isVIP()) {
            activity.showVipDialogAfterUnlockClose()
        }
    }
}
