package com.prisavik.studio.ui.dialog.chat

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.prisavik.studio.R
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.databinding.DialogIntimacyExplanationBinding

/**
 * 亲密度规则说明：各阶段与说明文字，可看视频涨亲密度或开通会员
 */
class IntimacyExplanationDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {

    private var tipListener: TipListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogIntimacyExplanationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val config = AppDataManager.intimacyConfigData
        binding.content.text = buildString {
            append(config?.intimacyDescription.orEmpty())
            config?.stages.orEmpty().sortedBy { it.minValue }.forEach { append("\n${it.name}：${it.minValue}") }
        }
        binding.lookAds.setOnClickListener {
            dismiss()
            tipListener?.lookAds()
        }
        binding.openVip.setOnClickListener {
            dismiss()
            tipListener?.openVIP()
        }
        binding.close.setOnClickListener { dismiss() }
        tipListener?.showNativeAdView(binding.nativeAdView)
    }

    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener {
        fun showNativeAdView(nativeAdView: FrameLayout)
        fun lookAds()
        fun openVIP()
    }
}
