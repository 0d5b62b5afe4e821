/*
 * Keeps the bubble list and the selected bubble's code. Selection is stored by cosmeticCode rather
 * than by position, so it survives a refresh that reorders items. setData keeps or re-picks the
 * selection, and each bind draws the state label and the selection mark. A click on a locked item
 * only reports it. Any other click moves the selection, redraws every row and then reports the
 * item with its position.
 */
package com.prisavik.studio.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.chat.ChatBubbleItemData
import com.prisavik.studio.databinding.ItemChatBubbleBinding

/**
 * 聊天气泡列表：选中项用于预览，默认选中正在使用的气泡；会员气泡未开通会员时点击走 onLockedItemClick
 */
class ChatBubbleAdapter : RecyclerView.Adapter<ChatBubbleAdapter.ViewHolder>() {

    private val list = mutableListOf<ChatBubbleItemData>()
    private var selectedCode: String? = null
    private var onItemClick: ((ChatBubbleItemData, Int) -> Unit)? = null
    private var onLockedItemClick: ((ChatBubbleItemData) -> Unit)? = null

    fun setOnItemClick(listener: (ChatBubbleItemData, Int) -> Unit) {
        onItemClick = listener
    }

    fun setOnLockedItemClick(listener: (ChatBubbleItemData) -> Unit) {
        onLockedItemClick = listener
    }

    /** 刷新列表；之前选中的气泡仍在列表中时保持选中，否则选中正在使用的气泡 */
    fun setData(data: List<ChatBubbleItemData>) {
        list.clear()
        list.addAll(data)
        if (list.none { it.cosmeticCode == selectedCode }) {
            // When nothing is equipped the first item is chosen. An empty list leaves the
            // selection null.
            selectedCode = (list.firstOrNull { it.equipped } ?: list.firstOrNull())?.cosmeticCode
        }
        notifyDataSetChanged()
    }

    fun getSelectedItem(): ChatBubbleItemData? = list.firstOrNull { it.cosmeticCode == selectedCode }

    /** 是否为正在使用的气泡 */
    fun isUsing(item: ChatBubbleItemData): Boolean = item.equipped

    /** 会员气泡，当前不可用且不能用心动币购买 */
    private fun isLocked(item: ChatBubbleItemData): Boolean =
        !item.usable && !item.owned && !item.equipped && item.priceType != "COIN"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemChatBubbleBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        val b = holder.binding
        b.tvName.text = item.name.orEmpty()
        // The order of the checks decides the label: an equipped and owned bubble reads 使用中, and a
        // usable coin bubble reads 免费.
        b.tvState.text = when {
            item.equipped -> "使用中"
            item.owned -> "已拥有"
            item.usable -> "免费"
            item.priceType == "COIN" -> "${item.priceCoin}心动币"
            else -> "会员专享"
        }
        GlideUtil.loadImage(b.root.context, item.aiPreviewImageUrl(), b.ivBubble)
        b.vSelected.visibility = if (item.cosmeticCode == selectedCode) View.VISIBLE else View.GONE
        b.root.setOnClickListener {
            if (isLocked(item)) {
                onLockedItemClick?.invoke(item)
                return@setOnClickListener
            }
            selectedCode = item.cosmeticCode
            // A full refresh, so the mark on the previous selection is cleared as well.
            notifyDataSetChanged()
            // The holder's position is read at click time, because the position it was bound with
            // may be out of date.
            onItemClick?.invoke(item, holder.bindingAdapterPosition)
        }
    }

    class ViewHolder(val binding: ItemChatBubbleBinding) : RecyclerView.ViewHolder(binding.root)
}
