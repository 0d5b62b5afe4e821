/*
 * Shows a tip text and a preview image loaded through GlideUtil, and closes when either the
 * confirm button or the root view is tapped.
 */
package com.prisavik.studio.ui.dialog.harem

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.GlideUtil

class FubenDialog(
    context: Context,
    private val tipText: String,
    private val previewUrl: String? = null
) : Dialog(context, R.style.FullScreenDialog) {

    var onClose: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fuben_dialog_layout)
        FontManager.applyFontByTag(window?.decorView)
        findViewById<TextView>(R.id.tvTime).text = tipText
        val ivPreview = findViewById<ImageView>(R.id.ivPreview)
        GlideUtil.loadImage(context, previewUrl, ivPreview)
        findViewById<View>(R.id.btnKnow).setOnClickListener { dismiss() }
        findViewById<View>(R.id.root).setOnClickListener { dismiss() }
    }

    /**
     * Every dismissal, from these clicks or from outside code, runs onClose after the dialog is
     * gone, so callers can react to any close.
     */
    override fun dismiss() {
        super.dismiss()
        onClose?.invoke()
    }
}
