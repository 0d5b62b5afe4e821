/*
 * Shows a full-screen new-user gift image with an action button and a back icon. The button only
 * notifies tipListener.button and leaves the dialog open. Every dismissal, including one from the
 * back icon, reports close through the overridden dismiss.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.prisavik.studio.R

class NewUserGiftDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {

    private var bg_iv: ImageView? = null
    private var button: TextView? = null
    private var tipListener: TipListener? = null
    private var back: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_new_user_gift)
        button = findViewById(R.id.button)
        bg_iv = findViewById(R.id.bg_iv)
        back = findViewById(R.id.back)
        init()

    }


    private fun init() {
        bg_iv?.apply {
            setImageResource(R.drawable.bg_new_user_gift)
        }
        button?.apply {
            setOnClickListener {
                // The dialog is not dismissed here, so the listener decides whether to close it.
                tipListener?.button()
            }
        }
        back?.apply {
            setOnClickListener {
                dismiss()
            }
        }
    }

    fun setTipListener(listener: TipListener?) {
        tipListener = listener
    }

    interface TipListener {
        fun close()
        fun button()

    }

    /**
     * Calls from inside and outside the dialog all pass through here, so close is reported once
     * for each call.
     */
    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }


}
