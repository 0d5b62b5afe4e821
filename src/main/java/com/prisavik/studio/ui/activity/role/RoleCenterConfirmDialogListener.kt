/*
 * Connects TipDialog3 callbacks to RoleCenterActivity. On confirm, the dialog is dismissed and
 * then the caller's action runs. The native ad slot is filled through AdShowManager using the
 * activity's adsViewModel.
 */
package com.prisavik.studio.ui.activity.role

import android.widget.FrameLayout
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ui.dialog.TipDialog3

/**
 * 确认弹窗 TipListener
 * confirm 时先关闭弹窗再执行业务操作
 */
class RoleCenterConfirmDialogListener(
    private val tipDialog: TipDialog3,
    private val onConfirm: () -> Unit,
    private val activity: RoleCenterActivity
) : TipDialog3.TipListener {
    override fun confirm() {
        // The dismiss comes first, so onConfirm always runs with the dialog already closed.
        tipDialog.dismiss()
        onConfirm.invoke()
    }

    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        // A null container skips showing the ad.
        nativeAdView?.let {
            AdShowManager.showNativeAd(
                activity = activity,
                container = it,
                delegate = RoleCenterConfirmNativeAdDelegate(
                    model = activity.adsViewModel,
                    adTrigger = AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                ),
                isVip = App.isVIP()
            )
        }
    }
}
