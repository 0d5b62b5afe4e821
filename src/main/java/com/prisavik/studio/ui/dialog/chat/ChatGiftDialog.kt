package com.prisavik.studio.ui.dialog.chat

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.system.GiftData
import com.prisavik.studio.databinding.DialogChatGiftBinding
import com.prisavik.studio.ui.adapter.chat.ChatGiftAdapter

/**
 * 礼物列表：未解锁的礼物带锁，点击交给 giftClickListener
 */
class ChatGiftDialog(context: Context, private val aiId: String, private val gifts: List<GiftData>?) :
    Dialog(context, R.style.FullScreenDialog) {

    private var giftClickListener: ((GiftData) -> Unit)? = null
    private val adapter = ChatGiftAdapter { giftClickListener?.invoke(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogChatGiftBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = "送TA礼物"
        binding.recyclerView.layoutManager = GridLayoutManager(context, 4)
        binding.recyclerView.adapter = adapter
        binding.close.setOnClickListener { dismiss() }
        refreshData()
    }

    fun setGiftClickListener(listener: (GiftData) -> Unit) {
        giftClickListener = listener
    }

    /** 解锁后刷新锁的状态 */
    fun refreshData() {
        adapter.setData(gifts.orEmpty())
    }
}
