package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.widget.FrameLayout
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.ChatUnlockDialog

/**
 * type 1 opens the VIP page from button1 and type 0 starts a reward ad. Any other value makes
 * button1 do nothing, and close then goes straight to the interstitial.
 */
class ThereChatActivityChatUnlocTipListener(
    val type: Int,
    private val activity: ThereChatActivity,
    val adGroupId: String
) : ChatUnlockDialog.TipListener {
    override fun button1() {
        if (type == 1) {
            val intent = Intent(activity, VipNewActivity::class.java)
            activity.startActivity(intent)

        } else if (type == 0) {
            AdShowManager.showRewardAd(
                activity = activity,
                callback = ThereChatActivityChatUnlocRewardDelegate(
                    adGroupId,
                    activity,
                    activity.adsViewModel,
                    AdTrigger.AI_AGAIN_UNLOCK.value,
                    activity.loadingDialog,
                    { showConfirmDialog ->
                        val newAiId = activity.sceneData?.chats?.getOrNull(1)?.aiId ?: ""
                        // Sends both chat ai ids joined by a comma. For example, "a" and "b" give
                        // "a,b", and a missing second chat gives "a,".
                        activity.viewModel.contentAiAdUnlockDetailAdd(
                            "${activity.sceneData?.chats?.firstOrNull()?.aiId ?: ""},$newAiId",
                            "continue", adGroupId, "continue_triple"
                        )
                    }
                ),
                showLoadingDialog = false
            )
        }
    }

    override fun button2() {
        activity.showPurchaseCurrencyialog()
    }

    override fun close() {
        // For type 0, non-VIP users get the VIP dialog instead of an ad, and the return skips the
        // interstitial.
        if (type == 0){
            if (!App.isVIP()){
                activity.showVipDialogAfterUnlockClose()
                return
            }
        }
        AdShowManager.showIntersAd(
            activity = activity,
            callback = ThereChatActivityChatUnlocCloseDelegate(
                activity.adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
            ),
            isVipUser = App.isVIP(),
        )
    }

    /**
     * nativeAdView must be non-null; the !! throws otherwise.
     */
    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        AdShowManager.showNativeAd(
            activity = activity,
            adContainer = nativeAdView!!,
            callback = ThereChatActivityChatUnlocNativeDelegate(
                activity.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value
            ),
            isVipUser = App.isVIP()
        )
    }
}
