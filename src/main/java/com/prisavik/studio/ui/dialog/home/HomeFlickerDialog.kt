/*
 * Shows a full-screen menu of three image buttons, each of which reports a choice to tipListener
 * and then closes the dialog; the back button only closes it. Any dismissal ends with
 * tipListener.close().
 */
package com.prisavik.studio.ui.dialog.home

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import com.prisavik.studio.R

class HomeFlickerDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
    var tipListener:TipListener?=null
    private var scene: ImageView? = null
    private var halloffame: ImageView? = null
    private var rank: ImageView? = null
    private var back: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_home_flicker)
        scene=findViewById(R.id.scene)
        halloffame=findViewById(R.id.halloffame)
        rank=findViewById(R.id.rank)
        back=findViewById(R.id.back)
        init()
    }

    private fun init() {
        // Codes passed to sure are 0 for scene, 1 for halloffame and 2 for rank; sure always runs
        // before close.
        scene?.setOnClickListener {
            tipListener?.sure(0)
            dismiss()
        }
        halloffame?.setOnClickListener {
            tipListener?.sure(1)
            dismiss()
        }
        rank?.setOnClickListener {
            tipListener?.sure(2)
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
        /**
         * The type is nullable, but this dialog only ever sends 0, 1 or 2.
         */
        fun sure(type:Int?)
    }
}
