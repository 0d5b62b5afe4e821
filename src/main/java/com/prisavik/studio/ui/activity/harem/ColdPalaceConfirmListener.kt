/*
 * Handles the two callbacks of the cold-palace second-confirmation tip dialog. Confirming marks
 * the shared flag, logs the click, closes the dialog and then runs the supplied action. When the
 * dialog offers an ad container, it fills that container with a native ad.
 */
package com.prisavik.studio.ui.activity.harem

import android.widget.FrameLayout
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ui.dialog.TipDialog3
import kotlin.jvm.internal.Ref

class ColdPalaceConfirmListener(
    private val confirmed: Ref.BooleanRef,
    private val activity: HaremGameListActivity,
    private val dialog: TipDialog3,
    private val onConfirm: () -> Unit
) : TipDialog3.TipListener {
    /**
     * 确认
     */
    override fun confirm() {
        // This is set first, so the shared ref already reads true while dismiss and onConfirm run.
        confirmed.element = true
        activity.trackEvent(
            "cold_palace_confirm",
            "userClick",
            "打入冷宫二次确认-确定",
            "target=cold_palace"
        )
        dialog.dismiss()
        onConfirm.invoke()
    }

    /**
     * 显示原生广告
     */
    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        if (nativeAdView == null) return
        AdShowManager.showNativeAd(
            activity,
            nativeAdView,
            ColdPalaceNativeAdDelegate(App.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value),
            App.isVIP()
        )
    }
}
