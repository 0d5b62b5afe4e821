/*
 * Confirms a chat mode change from a tip dialog by closing the tip, saving the chosen mode for the
 * current character and closing the mode picker.
 */
package com.prisavik.studio.ui.activity.chat

import android.widget.FrameLayout
import com.prisavik.studio.ui.dialog.TipDialog3

class ChangeModelTipListener(
    private val tipDialog: TipDialog3,
    private val activity: MainChatActivity,
    private val type: Int
) : TipDialog3.TipListener {
    override fun showNativeAdView(nativeAdView: FrameLayout?) {
    }

    override fun confirm() {
        tipDialog.dismiss()
        // A config id that is not a number is sent as 0.
        activity.viewModel.chatModeSave(
            activity.aiAdConfigId.toIntOrNull() ?: 0,
            type
        )

        activity.changeModelDialog?.dismiss()
    }
}
