/*
 * Shows an update prompt with the given message and two buttons, and forwards button taps to
 * updataClickListener. Neither button dismisses the dialog by itself, so the listener has to.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.prisavik.studio.R

class UpdataDialog(
    context: Context, var msg: String?
) : Dialog(context, R.style.UpdataDialog) {

    private lateinit var content: TextView
    private lateinit var sure: TextView
    private lateinit var cancel: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView

    var updataClickListener: UpdataClickListener? = null

    interface UpdataClickListener {
        fun onClick()
        fun onClose()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_updata)
        // Stretches the window to full width while the height follows the content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)

        initViews()
        // initListeners must come after initViews, because the lateinit buttons are assigned only
        // there and reading them earlier throws.
        initListeners()
    }

    private fun initViews() {
        content = findViewById(R.id.content)
        sure = findViewById(R.id.sure)
        cancel = findViewById(R.id.cancel)
        progressBar = findViewById(R.id.progressBar)
        progressText = findViewById(R.id.progressText)

        // 设置提示信息
        content.text = msg
    }

    private fun initListeners() {
        sure.setOnClickListener {
            updataClickListener?.onClick()
        }

        cancel.setOnClickListener {
            updataClickListener?.onClose()
        }
    }
}
