/*
 * Shows a row of category tabs and highlights one selected position with white text and a visible
 * underline, while the other tabs get translucent text and a hidden line. setData replaces the
 * list and the selected index together. A tap moves the selection, redraws only the old and new
 * rows, and then reports the tapped category and its position.
 */
package com.prisavik.studio.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.databinding.ItemVideoCategoryBinding

/** 课堂分类；id 为空表示全部 */
data class VideoCategoryBean(
    val id: Long?,
    val name: String
)

/**
 * 课堂分类标签，点击切换选中并回调
 */
class VideoCategoryAdapter : RecyclerView.Adapter<VideoCategoryAdapter.ViewHolder>() {

    private val list = mutableListOf<VideoCategoryBean>()
    /**
     * This is an index into list, not an id. setData stores it without a range check, so a value
     * outside the list leaves no tab highlighted.
     */
    private var selectedIndex = 0
    private var onItemClick: ((VideoCategoryBean, Int) -> Unit)? = null

    fun setOnItemClick(listener: (VideoCategoryBean, Int) -> Unit) {
        onItemClick = listener
    }

    fun setData(data: List<VideoCategoryBean>, selected: Int) {
        list.clear()
        list.addAll(data)
        selectedIndex = selected
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemVideoCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list[position]
        holder.binding.name.text = bean.name
        holder.binding.name.setTextColor(if (position == selectedIndex) Color.WHITE else Color.parseColor("#99FFFFFF"))
        holder.binding.line.visibility = if (position == selectedIndex) android.view.View.VISIBLE else android.view.View.INVISIBLE
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            // Tapping the tab that is already selected does nothing, so the callback fires only on
            // a real change. NO_POSITION covers a row that was removed while its click was
            // pending.
            if (pos == RecyclerView.NO_POSITION || pos == selectedIndex) return@setOnClickListener
            val old = selectedIndex
            selectedIndex = pos
            // Only two rows are redrawn: the one losing the highlight and the one gaining it.
            notifyItemChanged(old)
            notifyItemChanged(pos)
            onItemClick?.invoke(list[pos], pos)
        }
    }

    class ViewHolder(val binding: ItemVideoCategoryBinding) : RecyclerView.ViewHolder(binding.root)
}
