/*
 * Shows the decoration cards of a harem room in a single-selection grid and holds the chosen card
 * as an index. setData replaces the cards, records the tab and clears the selection. select, which
 * taps also go through, stores the index, redraws all cards and passes the chosen item to the
 * setOnSelect callback. The selected card is fully opaque and the others are dimmed.
 */
package com.prisavik.studio.ui.adapter.harem

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.databinding.ItemHaremDecorBinding

/** 寝殿装潢的一张装扮卡 */
data class HaremDecorItem(
    val cosmeticId: Long,
    val cosmeticCode: String,
    val name: String,
    /** 卡片与底栏的价格文案：使用中 / 已拥有 / 免费 / N心动币 */
    val priceText: String,
    val priceCoin: Long,
    val iconUrl: String?,
    val badgeName: String?,
    val owned: Boolean,
    val equipped: Boolean,
    val usable: Boolean,
    val canPurchase: Boolean,
    val purchaseStatus: String?,
    val requiresCoinCheck: Boolean
)

/**
 * 寝殿装潢网格：单选，选中回调 setOnSelect
 */
class HaremDecorAdapter : RecyclerView.Adapter<HaremDecorAdapter.ViewHolder>() {

    private val items = mutableListOf<HaremDecorItem>()
    /**
     * -1 means no card is selected; every setData call resets it to this.
     */
    private var selected = -1
    /** 当前 tab（0 头饰 / 1 宫殿样式），只随数据记下 */
    private var tab = 0
    private var onSelect: ((HaremDecorItem) -> Unit)? = null

    fun setOnSelect(listener: (HaremDecorItem) -> Unit) {
        onSelect = listener
    }

    fun setData(tab: Int, list: List<HaremDecorItem>) {
        this.tab = tab
        items.clear()
        items.addAll(list)
        selected = -1
        notifyDataSetChanged()
    }

    /** 选中第 index 张并回调；越界不处理 */
    fun select(index: Int) {
        // Rejects both out-of-range calls and the NO_POSITION value (-1) that a tap on a row being
        // removed would pass.
        if (index !in items.indices) return
        selected = index
        notifyDataSetChanged()
        // The callback fires again even when the same card is selected twice.
        onSelect?.invoke(items[index])
    }

    class ViewHolder(val binding: ItemHaremDecorBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemHaremDecorBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.tvName.text = item.name
        holder.binding.tvPrice.text = item.priceText
        holder.binding.tvBadge.text = item.badgeName ?: ""
        // A null or empty badge name hides the badge view.
        holder.binding.tvBadge.visibility = if (item.badgeName.isNullOrEmpty()) View.GONE else View.VISIBLE
        GlideUtil.loadImage(holder.itemView.context, item.iconUrl, holder.binding.ivIcon)
        holder.binding.root.isSelected = position == selected
        // The selected card draws at alpha 1 and every other card at 0.7.
        holder.binding.root.alpha = if (position == selected) 1f else 0.7f
        holder.itemView.setOnClickListener { select(holder.bindingAdapterPosition) }
    }
}
