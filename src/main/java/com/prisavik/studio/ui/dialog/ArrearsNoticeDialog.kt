/*
 * Shows a full-screen notice offering a video to keep chatting, with an unlock button, a close
 * button and a slot for a native ad.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.prisavik.studio.R
import com.prisavik.studio.databinding.DialogArrearsNoticeBinding

/**
 * 聊天次数不足提示：看视频继续聊天
 */
class ArrearsNoticeDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {

    private var tipListener: TipListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogArrearsNoticeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.unlock.setOnClickListener { tipListener?.button() }
        binding.close.setOnClickListener {
            dismiss()
            tipListener?.close()
        }
        // The listener is read in onCreate, which runs at the first show, so it must be set before
        // showing for the ad slot to be filled.
        tipListener?.showNativeAdView(binding.nativeAdView)
    }

    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener {
        fun button()
        fun close()
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }
}
