/*
 * Shows gift or punishment-game cells with a name, an icon and a lock badge, and hands the tapped
 * GiftData to the constructor callback. setData replaces the list and redraws every cell.
 */
package com.prisavik.studio.ui.adapter.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.system.GiftData
import com.prisavik.studio.databinding.ItemChatGiftBinding

/**
 * 礼物 / 惩罚游戏格子，带锁的显示锁标
 */
class ChatGiftAdapter(private val onClick: (GiftData) -> Unit) : RecyclerView.Adapter<ChatGiftAdapter.ViewHolder>() {

    private var data: List<GiftData> = emptyList()

    fun setData(list: List<GiftData>) {
        data = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemChatGiftBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val gift = data[position]
        // A null name shows as empty text.
        holder.binding.name.text = gift.giftName.orEmpty()
        // GONE rather than INVISIBLE, so unlocked cells reserve no space for the lock.
        holder.binding.lock.visibility = if (gift.lock) View.VISIBLE else View.GONE
        GlideUtil.loadImage(holder.binding.root.context, gift.icon, holder.binding.icon)
        // Locked gifts still reach the callback, which decides what a locked tap does.
        holder.binding.root.setOnClickListener { onClick(gift) }
    }

    class ViewHolder(val binding: ItemChatGiftBinding) : RecyclerView.ViewHolder(binding.root)
}
