/*
 * A full-screen dialog that asks the listener to show an ad when sure is tapped, and hands over
 * its native ad container when it is created. The back button dismisses it, and every dismissal
 * reports close.
 */
package com.prisavik.studio.ui.dialog.chat

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.prisavik.studio.R

class TimerDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
    var sure: LinearLayout? = null
    var back: ImageView? = null
    private var tipListener: TipListener? = null
    var nativeAdView: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_timer)
        sure = findViewById(R.id.sure)
        back = findViewById(R.id.back)
        nativeAdView = findViewById(R.id.nativeAdView)
        init()
    }

    private fun init() {
        sure?.setOnClickListener {
            tipListener?.lookAds()
        }

        back?.setOnClickListener {
            dismiss()
        }
        // Called from onCreate on the first show(); a listener set later never receives the
        // container.
        tipListener?.showNativeAdView(nativeAdView)
    }

    /**
     * Fires close after any dismissal, whether from back or from the caller.
     */
    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }


    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener {
        fun lookAds()
        fun close()
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }

}
