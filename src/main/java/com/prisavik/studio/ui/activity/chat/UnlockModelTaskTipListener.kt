/*
 * Handles confirm on a tip dialog by dismissing it and then starting the task screen from the chat
 * activity. The native ad callback is empty, so no ad view is filled in.
 */
package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.widget.FrameLayout
import com.prisavik.studio.ui.activity.TaskActivity
import com.prisavik.studio.ui.dialog.TipDialog3

class UnlockModelTaskTipListener(
    private val tipDialog: TipDialog3,
    private val activity: MainChatActivity
) : TipDialog3.TipListener {
    override fun showNativeAdView(nativeAdView: FrameLayout?) {
    }

    override fun confirm() {
        tipDialog.dismiss()

        activity.startActivity(
            Intent(
                activity,
                TaskActivity::class.java
            )
        )
    }
}
