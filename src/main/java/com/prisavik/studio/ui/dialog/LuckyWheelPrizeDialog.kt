/*
 * Shows a full-screen prize dialog with the given prize name and a fixed prize icon. Tapping
 * outside does not close it, so the claim view is the only way out that the code sets up, and that
 * tap closes the dialog before running onClaim.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.prisavik.studio.R

class LuckyWheelPrizeDialog(
    context: Context,
    private val prizeName: String,
    private val onClaim: () -> Unit,
) : Dialog(context, R.style.FullScreenDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_lucky_wheel_prize)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.prizeName)?.text = prizeName
        findViewById<ImageView>(R.id.prizeIcon)?.setImageResource(R.drawable.wheel_prize)
        findViewById<TextView>(R.id.tvClaim)?.setOnClickListener {
            // The dialog is dismissed before onClaim runs, so the callback always runs with the
            // dialog already closed.
            dismiss()
            onClaim()
        }
    }
}
