/*
 * Shows a full-screen confirm prompt: sure notifies tipListener.sure() and closes the dialog,
 * while back only closes it. Because dismiss is overridden, tipListener.close() follows every
 * dismissal, so a confirm delivers sure and then close.
 */
package com.prisavik.studio.ui.dialog.home

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.prisavik.studio.R

class HomeSceneIntoDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
    /**
     * Read at click time; while it is null, both buttons still dismiss the dialog.
     */
    var tipListener:TipListener?=null
    private var txt: TextView? = null
    private var sure: ImageView? = null
    private var back: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_home_scene_into)
        txt=findViewById(R.id.txt)
        sure=findViewById(R.id.sure)
        back=findViewById(R.id.back)
        init()
    }

    private fun init() {
        sure?.setOnClickListener {
            tipListener?.sure()
            dismiss()
        }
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
    }
}
