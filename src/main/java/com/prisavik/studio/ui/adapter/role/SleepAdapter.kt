/*
 * Binds sleep list entries, each showing a name, a description and a round avatar, and passes taps
 * to one listener.
 */
package com.prisavik.studio.ui.adapter.role

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.harem.HaremSleepListData
import com.prisavik.studio.databinding.ItemSleepBinding

/**
 * 哄睡列表
 */
class SleepAdapter(private val context: Context) : RecyclerView.Adapter<SleepAdapter.ViewHolder>() {

    private val dataList = mutableListOf<HaremSleepListData>()
    private var listener: OnItemClickListener? = null

    /**
     * A null list empties the adapter. No notify method is called, so the caller refreshes the
     * view after this.
     */
    fun setData(list: List<HaremSleepListData>?) {
        dataList.clear()
        list?.let { dataList.addAll(it) }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, data: HaremSleepListData)
    }

    class ViewHolder(val binding: ItemSleepBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemSleepBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = dataList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = dataList[position]
        // A null name or description shows as empty text, so a recycled row never keeps an old
        // value.
        holder.binding.tvName.text = data.aiName ?: ""
        holder.binding.tvDesc.text = data.description ?: ""
        GlideUtil.loadCircleImage(context, data.avatar, holder.binding.ivAvatar)
        // The position is taken at click time, while data is the entry bound to this row.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, holder.bindingAdapterPosition, data) }
    }
}
