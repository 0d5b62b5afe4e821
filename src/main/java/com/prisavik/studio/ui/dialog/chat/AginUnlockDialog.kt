/*
 * Shows a full-screen dialog that formats num into its message and hands every action to a
 * TipListener: the confirm row calls lookAds, the back icon dismisses, and the native ad container
 * goes to the listener during onCreate. Since that wiring happens in onCreate, tipListener must be
 * set before show().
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

class AginUnlockDialog(context: Context, var num: String) : Dialog(context, R.style.FullScreenDialog) {
    private var tipListener: TipListener? = null
    var content: TextView? = null
    var sure: LinearLayout? = null
    var back: ImageView? = null
    var nativeAdView: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_agin_unlock)
        content = findViewById(R.id.content)
        sure = findViewById(R.id.sure)
        back = findViewById(R.id.back)
        nativeAdView = findViewById(R.id.nativeAdView)
        // init runs after every findViewById so the safe calls inside it see the views rather than
        // null.
        init()
    }

    private fun init() {
        content?.text = "获得${num}亲密度，关系又进了一步"
        sure?.setOnClickListener { tipListener?.lookAds() }
        back?.setOnClickListener { dismiss() }
        tipListener?.showNativeAdView(nativeAdView)
    }

    /**
     * Every dismiss, including the one from the back icon, calls close after the window is gone;
     * lookAds does not dismiss.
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
