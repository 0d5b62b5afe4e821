/*
 * Full-screen check-in dialog that applies the app font to its view tree and reports the VIP, sign
 * and close taps to TipListener.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView

import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager

class CheckInDialog(
    context: Context
) : Dialog(context, R.style.FullScreenDialog) {

    var tipListener: TipListener? = null

    private var btnSign: ImageView? = null
    private var btnVip: ImageView? = null
    private var btnClose: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_check_in)
        // Called after setContentView, so the decor view already contains the inflated layout the
        // font is applied to.
        FontManager.applyFontByTag(window?.decorView)

        btnVip = findViewById<ImageView>(R.id.btn_vip)
        btnSign = findViewById<ImageView>(R.id.btn_sign)
        btnClose = findViewById(R.id.btn_close)
        init()
    }

    private fun init() {
        // Each action button notifies the listener and then dismisses, so onClose always follows
        // onOpenVip or onGoSign.
        btnVip?.setOnClickListener {
            tipListener?.onOpenVip()
            dismiss()
        }
        btnSign?.setOnClickListener {
            tipListener?.onGoSign()
            dismiss()
        }
        btnClose?.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Every dismissal, whether from a button or elsewhere, ends with onClose on the listener.
     */
    override fun dismiss() {
        super.dismiss()
        tipListener?.onClose()
    }

    interface TipListener {
        fun onOpenVip()
        fun onGoSign()
        fun onClose()
    }

}
