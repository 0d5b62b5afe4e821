/*
 * Shows a full-screen dialog for an insufficient balance, with one action button and a back icon.
 * Both the action and dismissal are forwarded to a TipListener, and the native ad container is
 * handed to it to fill. init reads the listener once from onCreate, so it must be set before the
 * dialog is first shown.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager

class InsufficientAmountDialog(
    context: Context
) : Dialog(context, R.style.FullScreenDialog) {

    // Set both as tipListener = and setTipListener(...)
    @set:JvmName("setTipListenerValue")
    var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) { tipListener = listener }
    
    private var title: TextView? = null
    private var button: TextView? = null
    private var back: ImageView? = null
    var nativeAdView: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_insufficient_amount)
        FontManager.applyFontByTag(window?.decorView)

        title = findViewById(R.id.title)
        button = findViewById(R.id.button)
        back = findViewById(R.id.back)
        nativeAdView = findViewById(R.id.nativeAdView)

        init()
    }

    private fun init() {
        button?.setOnClickListener { tipListener?.button() }
        back?.setOnClickListener { dismiss() }

        tipListener?.showNativeAdView(nativeAdView)
    }

    override fun dismiss() {
        // Any dismissal, including the back icon, reaches the listener's close after the dialog
        // has been removed.
        super.dismiss()
        tipListener?.close()
    }

    interface TipListener {
        fun showNativeAdView(nativeAdView: FrameLayout?)
        fun button()
        fun close()
    }
}
