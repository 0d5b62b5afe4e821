/*
 * Handles the arrears notice dialog for GroupChatActivity. The button dismisses the dialog and
 * opens VipNewActivity. Closing shows an interstitial at AI_DIALOG_CLOSE_SHOW_INTERS, and the
 * native slot is filled at AI_TIP_DIALOG_BOTTOM; both ad calls pass the current VIP status to
 * AdShowManager.
 */
package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.widget.FrameLayout
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.ArrearsNoticeDialog

class VipAfterUnlockTipListener(
    private val arrearsNoticeDialog: ArrearsNoticeDialog,
    private val activity: GroupChatActivity
) : ArrearsNoticeDialog.TipListener {
    override fun button() {
        // Dismissed before the VIP screen starts, so the dialog is not left open behind it.
        arrearsNoticeDialog.dismiss()
        activity.startActivity(Intent(activity, VipNewActivity::class.java))
    }

    override fun close() {
        AdShowManager.showIntersAd(
            activity, VipAfterUnlockCloseAdDelegate(
                activity.adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
            ), App.isVIP()
        )
    }

    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        // The container is forced non-null, so a null slot throws NullPointerException before any
        // ad is requested.
        AdShowManager.showNativeAd(
            activity, nativeAdView!!, VipAfterUnlockNativeAdDelegate(
                activity.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value
            ), App.isVIP()
        )
    }
}
