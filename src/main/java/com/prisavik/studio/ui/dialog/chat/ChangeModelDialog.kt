package com.prisavik.studio.ui.dialog.chat

import android.content.Context
import android.os.Bundle
import android.view.View
import android.app.Dialog
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.chat.ChatModeUnlockData
import com.prisavik.studio.databinding.DialogChangeModelBinding

/**
 * 聊天模式切换：1 普通、2 无限制、3 爱意。点未解锁的模式走 lookAds(type)，保存走 button(type)
 */
class ChangeModelDialog(context: Context, private var data: ChatModeUnlockData) :
    Dialog(context, R.style.FullScreenDialog) {

    private lateinit var binding: DialogChangeModelBinding
    private var tipListener: TipListener? = null
    /** 当前选中的模式，打开时为正在使用的模式 */
    private var selected = data.chatMode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogChangeModelBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.mode1.setOnClickListener { onModeClick(1) }
        binding.mode2.setOnClickListener { onModeClick(2) }
        binding.mode3.setOnClickListener { onModeClick(3) }
        binding.save.setOnClickListener { tipListener?.button(selected) }
        binding.close.setOnClickListener { dismiss() }
        refresh()
    }

    private fun onModeClick(mode: Int) {
        if (!data.isUnlocked(mode)) {
            tipListener?.lookAds(mode)
            return
        }
        selectMode(mode)
    }

    /** 用新的模式数据刷新，选中项保持不变 */
    fun setData(data: ChatModeUnlockData) {
        this.data = data
        if (::binding.isInitialized) refresh()
    }

    /** 选中一个模式（解锁成功后自动选中） */
    fun selectMode(mode: Int) {
        selected = mode
        if (::binding.isInitialized) refresh()
    }

    private fun refresh() {
        listOf(binding.mode1 to 1, binding.mode2 to 2, binding.mode3 to 3).forEach { (view, mode) ->
            view.isSelected = mode == selected
            view.alpha = if (data.isUnlocked(mode)) 1f else 0.5f
            view.text = MODE_TEXT[mode] +
                (if (mode == data.chatMode) "（使用中）" else if (!data.isUnlocked(mode)) "（未解锁）" else "")
        }
        binding.save.visibility = View.VISIBLE
    }

    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }

    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener {
        fun lookAds(type: Int)
        fun button(type: Int)
        fun close()
    }

    companion object {
        private val MODE_TEXT = mapOf(1 to "普通模式", 2 to "无限制模式", 3 to "爱意模式（10心动币/条）")
    }
}
