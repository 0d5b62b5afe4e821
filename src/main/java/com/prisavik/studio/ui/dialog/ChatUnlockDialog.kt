/*
 * Full-screen unlock dialog whose background depends on `type` and which hands every button tap,
 * its ad container and every dismissal to a caller-supplied TipListener. The listener must be set
 * before show(), because onCreate binds the views and then wires the listener in a single pass.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.prisavik.studio.R

class ChatUnlockDialog(
    context: Context,
    var type:Int
) : Dialog(context, R.style.FullScreenDialog) {

    private var tipListener: TipListener? = null

    private var button1: TextView? = null
    private var button2: TextView? = null
    private var bg_iv: ImageView? = null
    private var back: ImageView? = null
    var nativeAdView: FrameLayout? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_chat_unlock)
        button1 = findViewById(R.id.button1)
        button2 = findViewById(R.id.button2)
        bg_iv = findViewById(R.id.bg_iv)
        back = findViewById<ImageView>(R.id.back)
        nativeAdView = findViewById(R.id.nativeAdView)
        init()
    }

    private fun init() {
        // Only `type` 0 and 1 change the background; any other value keeps whatever image the
        // layout defines.
        if (type == 0){
            bg_iv?.setImageResource(R.drawable.bg_unlock_dialog_ads)
        }else if (type == 1){
            bg_iv?.setImageResource(R.drawable.bg_unlock_dialog_vip)
        }

        // The two action buttons do not close the dialog themselves; the listener decides whether
        // to dismiss it.
        button1?.setOnClickListener {
            tipListener?.button1()
        }
        button2?.setOnClickListener {
            tipListener?.button2()
        }
        back?.setOnClickListener {
            dismiss()
        }
        // Runs once during onCreate, after the views are bound, so the listener can fill the
        // container; it gets null if the layout has no view with that id.
        tipListener?.showNativeAdView(nativeAdView)
    }

    /**
     * Every close path, including the back image, reports close() to the listener after the window
     * is dismissed.
     */
    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }

    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener {
        fun button1()
        fun button2()
        fun close()
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }

}
