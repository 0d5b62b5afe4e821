/*
 * Lists class videos with a title, subtitle, score and cover image, and reports taps with the
 * tapped video. setData copies the new list into the adapter's own list and redraws all rows.
 */
package com.prisavik.studio.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.databinding.ItemVideoBinding

/** 课堂视频列表项；orientation 为横竖屏 */
data class VideoBean(
    val id: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val duration: String,
    val score: String,
    val category: String,
    val orientation: Int
)

/**
 * 课堂视频列表
 */
class VideoAdapter : RecyclerView.Adapter<VideoAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: VideoBean?)
    }

    /**
     * Owned by the adapter and changed only by setData.
     */
    private val list = mutableListOf<VideoBean>()
    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun setData(data: List<VideoBean>) {
        list.clear()
        list.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemVideoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = list.size

    /**
     * id, duration, category and orientation are not bound here.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list[position]
        holder.binding.title.text = bean.title
        holder.binding.subtitle.text = bean.subtitle
        holder.binding.score.text = bean.score
        // Uses the row's own context, since the adapter holds none.
        GlideUtil.loadImage(holder.itemView.context, bean.imageUrl, holder.binding.cover)
        // The video is read from the list by its position at tap time. Taps on a row that is being
        // removed are ignored.
        holder.itemView.setOnClickListener { v ->
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) listener?.onItemClick(v, pos, list[pos])
        }
    }

    class ViewHolder(val binding: ItemVideoBinding) : RecyclerView.ViewHolder(binding.root)
}
