/*
 * A full-screen dialog that offers an ad instead of leaving, and hosts a native ad container
 * supplied by the listener. Leave reports leave and closes. The sure button only asks for an ad
 * and keeps the dialog open. Every dismissal reports close.
 */
package com.prisavik.studio.ui.dialog.chat

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.prisavik.studio.R

class RetainDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
    private var leave: TextView? = null
    var nativeAdView: FrameLayout? = null
    private var sure: LinearLayout? = null
    private var back: ImageView? = null
    private var tipListener: TipListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_retain)
        leave = findViewById(R.id.leave)
        sure = findViewById(R.id.sure)
        back = findViewById(R.id.back)
        nativeAdView = findViewById(R.id.nativeAdView)
        init()
    }

    private fun init() {

        leave?.setOnClickListener {
            tipListener?.leave()
            // The listener gets leave first, and then close, because dismiss is overridden to fire
            // close.
            dismiss()
        }

        sure?.setOnClickListener {
            tipListener?.lookAds()
        }

        back?.setOnClickListener {
            dismiss()
        }
        // Runs in onCreate, on the first show(), so tipListener must be set before showing or the
        // ad container is never handed over.
        tipListener?.showNativeAdView(nativeAdView)
    }

    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }


    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener {
        fun lookAds()
        fun leave()
        fun close()
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }

}
