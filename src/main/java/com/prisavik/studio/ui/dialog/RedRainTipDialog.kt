/*
 * Shows a full-screen no-reward notice; its close button dismisses it and then calls onClose.
 * closeBtn and nativeAdView are looked up in onCreate, so they stay null until the dialog is first
 * shown.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager

class RedRainTipDialog(
    context: Context
) : Dialog(context, R.style.FullScreenDialog) {
    var closeBtn: View? = null

    /**
     * Runs only from the close button, not on other dismissals.
     */
    var onClose: (() -> Unit)? = null

    var nativeAdView: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_red_rain_tip)
        FontManager.applyFontByTag(window?.decorView)
        closeBtn = findViewById(R.id.closeBtn)
        nativeAdView = findViewById(R.id.nativeAdView)
        init()
    }

    private fun init() {
        closeBtn?.setOnClickListener {
            dismiss()
            onClose?.invoke()
        }
    }
}
