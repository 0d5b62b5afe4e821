package com.prisavik.studio.ui.dialog.chat

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.prisavik.studio.R
import com.prisavik.studio.databinding.DialogChatModelGuideBinding

/**
 * 聊天模式介绍：确认后打开模式切换
 */
class ChatModelGuideDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {

    private var tipListener: TipListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogChatModelGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.confirm.setOnClickListener {
            dismiss()
            tipListener?.confirm()
        }
        binding.cancel.setOnClickListener {
            dismiss()
            tipListener?.cancel()
        }
    }

    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener {
        fun confirm()
        fun cancel()
    }
}
