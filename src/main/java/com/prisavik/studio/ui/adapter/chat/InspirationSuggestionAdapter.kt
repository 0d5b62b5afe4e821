/*
 * Lists suggested reply strings and hands the tapped string to the constructor callback. setData
 * stores the list without notifying, so the caller refreshes the adapter.
 */
package com.prisavik.studio.ui.adapter.chat

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.databinding.ItemInspirationSuggestionBinding

/**
 * 灵感推荐回复列表，点击一条即把它作为消息发出
 */
class InspirationSuggestionAdapter(
    private val listener: (String) -> Unit
) : RecyclerView.Adapter<InspirationSuggestionAdapter.ViewHolder>() {

    private var data: List<String> = emptyList()

    fun setData(list: List<String>) {
        data = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemInspirationSuggestionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.binding.text.text = item
        // Passes the string captured at bind time, not a position.
        holder.binding.root.setOnClickListener { listener(item) }
    }

    class ViewHolder(val binding: ItemInspirationSuggestionBinding) : RecyclerView.ViewHolder(binding.root)
}
