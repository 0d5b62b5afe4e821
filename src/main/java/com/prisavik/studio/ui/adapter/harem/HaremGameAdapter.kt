/*
 * Lists harem play modes by name and description and hands the tapped item, including its code, to
 * the constructor callback. setData copies the list into the adapter's own list and redraws every
 * row.
 */
package com.prisavik.studio.ui.adapter.harem

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.databinding.ItemHaremGameBinding

/** 后宫玩法列表的一项：名称、说明和玩法代码 */
data class HaremGameItem(val code: String, val name: String, val desc: String)

/**
 * 后宫玩法列表
 */
class HaremGameAdapter(private val onClick: (HaremGameItem) -> Unit) :
    RecyclerView.Adapter<HaremGameAdapter.ViewHolder>() {

    /**
     * This is a private copy, so later changes to the caller's list do not affect the rows.
     */
    private val items = mutableListOf<HaremGameItem>()

    fun setData(list: List<HaremGameItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    class ViewHolder(val binding: ItemHaremGameBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemHaremGameBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.tvGameName.text = item.name
        holder.binding.tvGameDesc.text = item.desc
        // Passes the item captured at bind time.
        holder.binding.root.setOnClickListener { onClick(item) }
    }
}
