/*
 * Shows a full-screen dialog that hands its nativeAdView container to tipListener to fill, and
 * offers a back button that closes it. Any dismissal reports close.
 */
package com.prisavik.studio.ui.dialog.home

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import com.prisavik.studio.R

class IntimacyUpDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
    var tipListener:TipListener?=null
    var nativeAdView: FrameLayout? = null
    private var back: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_intimacy_up)
        nativeAdView=findViewById(R.id.nativeAdView)
        back=findViewById(R.id.back)
        init()
    }

    private fun init() {
        // Called once from onCreate, so tipListener must be set before the dialog is first shown,
        // or the container stays empty.
        tipListener?.showNativeAdView(nativeAdView)

        back?.setOnClickListener {
            dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }
    interface TipListener{
        fun close()
        fun sure()
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }
}
