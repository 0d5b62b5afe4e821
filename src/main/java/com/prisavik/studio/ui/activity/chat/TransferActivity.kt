/*
 * Collects a transfer amount and an optional remark for a character whose name and avatar come
 * from the intent. It checks the amount and returns both values to the caller. confirm is the only
 * path that sets RESULT_OK, so back or invalid input sets no result.
 */
package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.databinding.ActivityTransferBinding

/**
 * 给角色转账：填写金额与备注，确认后以 RESULT_OK 返回 transferAmount / transferRemark，
 * 由聊天页走转账解锁并发出转账消息
 */
class TransferActivity : ComponentActivity() {

    private lateinit var binding: ActivityTransferBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTransferBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.name.text = intent.getStringExtra("aiAdConfigName").orEmpty()
        GlideUtil.loadImage(this, intent.getStringExtra("aiAdConfigImg"), binding.avatar)
        binding.back.setOnClickListener { finish() }
        binding.confirm.setOnClickListener { confirm() }
    }

    private fun confirm() {
        // 金额须为正数，最多两位小数，例如 "52" 或 "0.5"
        val amount = binding.amount.text?.toString()?.trim()?.toDoubleOrNull()
        if (amount == null || amount <= 0.0) {
            ToastUtil.showMessage("请输入转账金额")
            return
        }
        // The amount is capped at MAX_AMOUNT. stripTrailingZeros lets "1.50" pass with scale 1,
        // while "0.125" has scale 3 and is rejected.
        if (amount > MAX_AMOUNT || amount.toBigDecimal().stripTrailingZeros().scale() > 2) {
            ToastUtil.showMessage("金额不正确")
            return
        }
        val remark = binding.remark.text?.toString()?.trim().orEmpty()
        setResult(
            RESULT_OK,
            Intent()
                .putExtra("transferAmount", amount)
                .putExtra("transferRemark", remark.ifEmpty { null })
        )
        finish()
    }

    companion object {
        private const val MAX_AMOUNT = 200000.0
    }
}
