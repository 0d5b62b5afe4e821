/*
 * Shows one row per last-message record, with name, message text, time and avatar. Taps on a row
 * and on its ad button go to one listener. setData and addData change the list without notifying
 * the adapter, so the caller refreshes the view after changing data.
 */
package com.prisavik.studio.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.chat.LastMessageData
import com.prisavik.studio.databinding.ItemChatRecordBinding

/**
 * 聊天记录列表：每个角色一行，显示最后一条消息
 */
class ChatRecordAdapter(private val context: Context) : RecyclerView.Adapter<ChatRecordAdapter.ViewHolder>() {

    /**
     * Null until the first setData or addData, which gives an item count of zero. setData keeps
     * the caller's own list object, so a later addData appends into that same list.
     */
    var dataBean: MutableList<LastMessageData>? = null
        private set
    private var onItemClickListener: OnItemClickListener? = null

    fun setData(list: MutableList<LastMessageData>) {
        dataBean = list
    }

    fun addData(list: List<LastMessageData>) {
        // When the list is still null, a new one is created and stored before the items are
        // appended.
        val current = dataBean ?: mutableListOf<LastMessageData>().also { dataBean = it }
        current.addAll(list)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemChatRecordBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = dataBean?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position outside the list leaves the row as it was last bound.
        val data = dataBean?.getOrNull(position) ?: return
        val b = holder.binding
        b.name.text = data.aiName.orEmpty()
        b.content.text = data.content.orEmpty()
        b.time.text = data.createTime.orEmpty()
        GlideUtil.loadImage(context, data.avatar, b.avatar)
        // The position is read when the row is tapped, so it follows later moves of the row.
        b.root.setOnClickListener { onItemClickListener?.onItemClick(it, holder.bindingAdapterPosition, data) }
        b.lookAds.setOnClickListener { onItemClickListener?.lookAds(data) }
    }

    class ViewHolder(val binding: ItemChatRecordBinding) : RecyclerView.ViewHolder(binding.root)

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, dataBean: LastMessageData?)
        fun lookAds(dataBean: LastMessageData?)
    }
}
