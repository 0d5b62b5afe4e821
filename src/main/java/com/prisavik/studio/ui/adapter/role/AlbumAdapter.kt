/*
 * Binds private album images into item views, loads each image, shows the lock overlay unless the
 * item is unlocked, and reports taps to one listener. setData only replaces the list and calls no
 * notify method, so the caller refreshes the adapter after it.
 */
package com.prisavik.studio.ui.adapter.role

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.databinding.ItemAlbumBinding

/**
 * 私密相册：已解锁显示原图，未解锁盖一层锁
 */
class AlbumAdapter(private val context: Context) : RecyclerView.Adapter<AlbumAdapter.ViewHolder>() {

    private var dataList: List<AlbumListData> = emptyList()
    private var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(childView: View?, position: Int, dataBean: AlbumListData)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun setData(list: List<AlbumListData>?) {
        dataList = list ?: emptyList()
    }

    class ViewHolder(val binding: ItemAlbumBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemAlbumBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = dataList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = dataList[position]
        GlideUtil.loadImage(context, bean.imageUrl, holder.binding.img)
        // An unlocked value of null counts as locked, so the overlay shows for both false and
        // null.
        holder.binding.lock.visibility = if (bean.unlocked == true) View.GONE else View.VISIBLE
        // The position is read at click time, while bean is the item that was bound at this
        // position.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, holder.bindingAdapterPosition, bean) }
    }
}
