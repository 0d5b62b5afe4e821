/*
 * Displays wardrobe images and passes each tap to the listener together with the view, the
 * position and the clicked record. setData only swaps the list reference and triggers no redraw,
 * so the caller has to refresh the adapter after calling it.
 */
package com.prisavik.studio.ui.adapter.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.databinding.ItemChangeClothesBinding

/**
 * 更衣弹窗的衣橱图列表
 */
class ChangeClothesAdapter(private val context: Context) : RecyclerView.Adapter<ChangeClothesAdapter.ViewHolder>() {

    /**
     * Holds the caller's own mutable list rather than a copy. Changes the caller makes to it
     * appear at the next bind or refresh.
     */
    private var dataBean: MutableList<AlbumListData> = mutableListOf()
    private var onItemClickListener: OnItemClickListener? = null

    fun setData(list: MutableList<AlbumListData>) {
        dataBean = list
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemChangeClothesBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = dataBean.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = dataBean[position]
        GlideUtil.loadImage(context, data.imageUrl, holder.binding.img)
        holder.binding.root.setOnClickListener {
            // The record passed is the one captured at bind time, while the position is read when
            // the tap happens.
            onItemClickListener?.onItemClick(it, holder.bindingAdapterPosition, data)
        }
    }

    class ViewHolder(val binding: ItemChangeClothesBinding) : RecyclerView.ViewHolder(binding.root)

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, data: AlbumListData)
    }
}
