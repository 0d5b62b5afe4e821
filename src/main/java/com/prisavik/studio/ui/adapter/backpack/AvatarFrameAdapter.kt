/*
 * Shows avatar frames in a grid and tracks the chosen frame as an object matched by id. setData
 * swaps in the new list and finds the chosen frame again by id, so the selection survives a reload
 * and refers to the fresh object. A tap stores the item, redraws every cell and then notifies the
 * listener with the item and its adapter position.
 */
package com.prisavik.studio.ui.adapter.backpack

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.backpack.AvatarFrameData

/**
 * 头像框网格：点击即选中；重新加载后按 id 保持选中项（取新数据）
 */
class AvatarFrameAdapter : RecyclerView.Adapter<AvatarFrameAdapter.MyHolder>() {

    private var dataBean: List<AvatarFrameData> = emptyList()
    private var onItemClick: ((AvatarFrameData, Int) -> Unit)? = null

    /** 当前选中的头像框，未选时为 null */
    var selectedItem: AvatarFrameData? = null
        private set

    fun setData(list: List<AvatarFrameData>) {
        dataBean = list
        // Example: if frame id 7 was selected and the new list still holds id 7, selectedItem
        // becomes that new object with its updated flags. If id 7 is gone, the selection becomes
        // null. A null selection stays null.
        selectedItem = selectedItem?.let { old -> list.firstOrNull { it.id == old.id } }
        notifyDataSetChanged()
    }

    fun setOnItemClick(listener: (AvatarFrameData, Int) -> Unit) {
        onItemClick = listener
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val frame: ImageView = itemView.findViewById(R.id.frame)
        val name: TextView = itemView.findViewById(R.id.name)
        val state: TextView = itemView.findViewById(R.id.state)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_avatar_frame, parent, false))

    override fun getItemCount(): Int = dataBean.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        holder.name.text = item.name
        // "使用中" takes precedence over "已拥有" when both flags are set. With neither flag set, the
        // label is empty.
        holder.state.text = when {
            item.using -> "使用中"
            item.usable -> "已拥有"
            else -> ""
        }
        GlideUtil.loadImage(holder.itemView.context, item.imageUrl, holder.frame)
        // The highlight compares ids rather than object identity.
        holder.itemView.isSelected = item.id == selectedItem?.id
        holder.itemView.setOnClickListener {
            // The captured item is stored and every cell is rebound before the listener runs, so
            // the previous highlight is already cleared when the callback sees the new choice.
            selectedItem = item
            notifyDataSetChanged()
            onItemClick?.invoke(item, holder.bindingAdapterPosition)
        }
    }
}
