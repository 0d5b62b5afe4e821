package com.prisavik.studio.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseDialog
import com.prisavik.studio.databinding.DialogTipBinding

/**
 * 提示弹窗：标题、内容、关闭与确定；两个按钮都先关闭弹窗再回调
 */
class TipDialog(context: Context, private val title: String, private val content: String) :
    BaseDialog<DialogTipBinding>(context, R.style.FullScreenDialog) {

    private var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) {
        tipListener = listener
    }

    override fun getViewBinding(inflater: LayoutInflater) = DialogTipBinding.inflate(inflater)

    override fun initData() {
        setCancelable(false)
        binding.title.text = title
        binding.content.text = content
    }

    override fun initClick() {
        binding.close.setOnClickListener {
            dismiss()
            tipListener?.close()
        }
        binding.sure.setOnClickListener {
            dismiss()
            tipListener?.sure()
        }
    }

    interface TipListener {
        fun close()
        fun sure()
    }
}
