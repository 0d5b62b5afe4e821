package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.widget.FrameLayout
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.ArrearsNoticeDialog

class ThereChatActivityVipTipListener(
    private val arrearsNoticeDialog : ArrearsNoticeDialog,
    private val activity: ThereChatActivity
) : ArrearsNoticeDialog.TipListener{
    override fun button() {
        // The dialog is dismissed before the VIP page opens.
        arrearsNoticeDialog.dismiss()
        val intent = Intent(activity, VipNewActivity::class.java)
        activity.startActivity(intent)
    }

    override fun close() {
        // Unlike the chat unlock tip, close always requests the interstitial, with no VIP check
        // here.
        AdShowManager.showIntersAd(
            activity = activity,
            callback = ThereChatActivityVipCloseDelegate(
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
            callback = ThereChatActivityVipNativeDelegate(
                activity.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value
            ),
            isVipUser = App.isVIP()
        )
    }
}
