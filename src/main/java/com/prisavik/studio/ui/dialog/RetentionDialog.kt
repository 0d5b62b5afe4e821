package com.prisavik.studio.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseDialog
import com.prisavik.studio.databinding.DialogRetentionBinding

/**
 * 挽留弹窗：继续支付走 onContinuePay，关闭走 onExit；返回键取消由页面的 cancel 监听处理
 */
class RetentionDialog(
    context: Context,
    private val productName: String,
    private val originalPrice: String,
    private val benefitsText: String?,
    private val onContinuePay: () -> Unit,
    private val onExit: () -> Unit
) : BaseDialog<DialogRetentionBinding>(context, R.style.FullScreenDialog) {

    override fun getViewBinding(inflater: LayoutInflater) = DialogRetentionBinding.inflate(inflater)

    override fun initData() {
        setCanceledOnTouchOutside(false)
        binding.productName.text = productName
        // 原价为空时不显示
        binding.originalPrice.visibility = if (originalPrice.isEmpty()) View.GONE else View.VISIBLE
        binding.originalPrice.text = "原价 ¥$originalPrice"
        binding.benefits.text = benefitsText ?: "专属优惠仅限本次，离开后将失效"
    }

    override fun initClick() {
        binding.btnContinue.setOnClickListener {
            dismiss()
            onContinuePay.invoke()
        }
        binding.btnClose.setOnClickListener {
            dismiss()
            onExit.invoke()
        }
    }
}
