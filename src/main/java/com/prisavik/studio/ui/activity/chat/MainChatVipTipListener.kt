/*
 * Reacts to the arrears notice dialog's callbacks: the button dismisses the dialog and opens
 * VipNewActivity from the chat activity, while the native ad and close callbacks do nothing.
 */
package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.widget.FrameLayout

import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.ArrearsNoticeDialog

class MainChatVipTipListener(
    private val arrearsNoticeDialog: ArrearsNoticeDialog,
    private val activity: MainChatActivity
) : ArrearsNoticeDialog.TipListener {
    /**
     * Does nothing here, so no native ad is put into the given container.
     */
    override fun showNativeAdView(nativeAdView: FrameLayout?) {}

    override fun button() {
        arrearsNoticeDialog.dismiss()
        activity.startActivity(
            Intent(
                activity,
                VipNewActivity::class.java
            )
        )
    }

    override fun close() {
    }
}
