package com.prisavik.studio.ui.dialog.chat

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.prisavik.studio.R
import com.prisavik.studio.databinding.DialogLoveRecordCardBinding

/**
 * 恋爱记录卡：相识天数、开始日期、契合度与各项指数
 */
class LoveRecordCardDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {

    /** 一项指数：名称与百分比 */
    data class IndexItem(val name: String, val percent: Int)

    private var tipListener: TipListener? = null
    private var daysKnown = 0
    private var startDate = ""
    private var totalScore = 0
    private var indices: List<IndexItem> = emptyList()

    fun setData(daysKnown: Int, startDate: String, totalScore: Int, indices: List<IndexItem>) {
        this.daysKnown = daysKnown
        this.startDate = startDate
        this.totalScore = totalScore
        this.indices = indices
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogLoveRecordCardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.days.text = "相识第 $daysKnown 天"
        binding.startDate.text = "从 $startDate 开始"
        binding.totalScore.text = "契合度 $totalScore%"
        binding.indices.text = indices.joinToString("\n") { "${it.name}  ${it.percent}%" }
        binding.close.setOnClickListener { dismiss() }
        tipListener?.showNativeAdView(binding.nativeAdView)
    }

    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener {
        fun showNativeAdView(nativeAdView: FrameLayout)
    }
}
