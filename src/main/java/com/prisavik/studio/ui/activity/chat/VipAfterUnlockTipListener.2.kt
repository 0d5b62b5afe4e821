package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.widget.FrameLayout
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.ArrearsNoticeDialog

class VipAfterUnlockTipListener(
    private val arrearsNoticeDialog: ArrearsNoticeDialog,
    private val activity: TwoChatActivity
) : ArrearsNoticeDialog.TipListener {

    override fun button() {
        // The notice is dismissed before opening the VIP screen, so it is not left showing when
        // the user returns.
        arrearsNoticeDialog.dismiss()
        activity.startActivity(Intent(activity, VipNewActivity::class.java))
    }

    /**
     * Closing always shows the interstitial, with the VIP flag passed along. There is no
     * VIP-dialog branch here.
     */
    override fun close() {
        AdShowManager.showIntersAd(
            activity,
            object : IntersAdStateDelegate(
                viewModel = activity.adsViewModel,
                placement = AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value,
                showReward = true
            ) {},
            App.isVIP()
        )
    }

    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        // The dialog must pass a non-null container. A null view throws NullPointerException.
        AdShowManager.showNativeAd(
            activity,
            nativeAdView!!,
            object : NativeAdStateDelegate(
                viewModel = activity.adsViewModel,
                placement = AdTrigger.AI_TIP_DIALOG_BOTTOM.value
            ) {},
            App.isVIP()
        )
    }
}
