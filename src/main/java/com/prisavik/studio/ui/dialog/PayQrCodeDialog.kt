package com.prisavik.studio.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseDialog
import com.prisavik.studio.common.utils.QrCodeUtil
import com.prisavik.studio.common.utils.mainHandler
import com.prisavik.studio.databinding.DialogPayQrCodeBinding

/**
 * 扫码支付弹窗：显示二维码并每 3 秒调 onPaidVerify 查单，直到支付成功、关闭或 release。
 * “我已支付”走 onManualQuery，“刷新”走 onRefresh（新单到后由页面调 refreshQrCode），
 * 成功后显示 showSuccess 的结果，点完成走 onSuccessExit。
 */
class PayQrCodeDialog(
    context: Context,
    private var qrContent: String,
    private val paymentType: String,
    private val priceText: String,
    private val onPaidVerify: () -> Unit,
    private val onManualQuery: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onClose: () -> Unit,
    private val onSuccessExit: () -> Unit
) : BaseDialog<DialogPayQrCodeBinding>(context, R.style.FullScreenDialog) {

    private var polling = false

    private val pollTask = object : Runnable {
        override fun run() {
            if (!polling) return
            onPaidVerify.invoke()
            mainHandler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun getViewBinding(inflater: LayoutInflater) = DialogPayQrCodeBinding.inflate(inflater)

    override fun initData() {
        setCancelable(false)
        binding.title.text = when (paymentType) {
            "alipay" -> "请使用支付宝扫码支付"
            "douyin" -> "请使用抖音扫码支付"
            else -> "请使用微信扫码支付"
        }
        binding.price.text = "¥$priceText"
        binding.successLayout.visibility = View.GONE
        binding.payLayout.visibility = View.VISIBLE
        showQr()
        startPolling()
    }

    override fun initClick() {
        binding.btnPaid.setOnClickListener { onManualQuery.invoke() }
        binding.btnRefresh.setOnClickListener { onRefresh.invoke() }
        binding.close.setOnClickListener {
            release()
            dismiss()
            onClose.invoke()
        }
        binding.btnDone.setOnClickListener {
            release()
            dismiss()
            onSuccessExit.invoke()
        }
    }

    /** 换成新订单的二维码，继续轮询 */
    fun refreshQrCode(content: String) {
        qrContent = content
        showQr()
        startPolling()
    }

    /** 停止轮询，显示支付成功 */
    fun showSuccess(orderNo: String, text: String) {
        polling = false
        mainHandler.removeCallbacks(pollTask)
        binding.payLayout.visibility = View.GONE
        binding.successLayout.visibility = View.VISIBLE
        binding.successText.text = text
        binding.successOrderNo.text = "订单号：$orderNo"
    }

    /** 停止轮询；页面销毁时调用 */
    fun release() {
        polling = false
        mainHandler.removeCallbacks(pollTask)
    }

    private fun startPolling() {
        polling = true
        mainHandler.removeCallbacks(pollTask)
        mainHandler.postDelayed(pollTask, POLL_INTERVAL_MS)
    }

    private fun showQr() {
        binding.qrImage.setImageBitmap(QrCodeUtil.createQrCode(qrContent, QR_SIZE))
    }

    private companion object {
        const val POLL_INTERVAL_MS = 3000L
        const val QR_SIZE = 400
    }
}
