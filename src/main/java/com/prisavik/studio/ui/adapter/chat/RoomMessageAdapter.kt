/*
 * Lists group or story chat history; each row shows the speaker's avatar, name and text. Rows
 * handle no clicks. setData swaps the list without notifying, so the caller refreshes the adapter.
 */
package com.prisavik.studio.ui.adapter.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.chat.MultiChatHistoryData

/**
 * 群聊 / 剧情聊天消息列表：每条显示说话人的头像、名字和内容
 */
class RoomMessageAdapter(private val context: Context) : RecyclerView.Adapter<RoomMessageAdapter.ViewHolder>() {

    private var data: List<MultiChatHistoryData> = emptyList()

    fun setData(list: List<MultiChatHistoryData>) {
        data = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_room_message, parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        // Messages with role "user" are labelled "我" instead of the stored role name; every other
        // role shows roleName.
        holder.name.text = if (item.role == "user") "我" else item.roleName
        holder.content.text = item.content
        if (item.avatar.isNullOrEmpty()) {
            // Clearing the image when there is no avatar keeps a recycled row from showing the
            // previous speaker's face.
            holder.avatar.setImageDrawable(null)
        } else {
            GlideUtil.loadImage(context, item.avatar, holder.avatar)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.avatar)
        val name: TextView = view.findViewById(R.id.name)
        val content: TextView = view.findViewById(R.id.content)
    }
}
