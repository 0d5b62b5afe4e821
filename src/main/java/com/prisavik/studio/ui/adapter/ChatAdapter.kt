/*
 * 聊天气泡列表：用户消息靠右，角色回复靠左；system 消息（人设提示）占一个不显示的空行，
 * 让行号与对话列表一致。
 */
package com.prisavik.studio.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.prisavik.studio.R
import com.prisavik.studio.data.api.MessageListRequest

class ChatAdapter(private val context: Context) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    private var messages: List<MessageListRequest> = emptyList()

    /** 传入整段对话；列表保存其副本 */
    fun setData(list: List<MessageListRequest>?) {
        messages = list.orEmpty().toList()
    }

    override fun getItemCount(): Int = messages.size

    /**
     * Any other role, null included, is drawn as an AI bubble.
     */
    override fun getItemViewType(position: Int): Int = when (messages[position].role) {
        "user" -> TYPE_USER
        "system" -> TYPE_HIDDEN
        else -> TYPE_AI
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // A hidden row inflates the AI layout but gets 0×0 layout params, so it takes no space and
        // still keeps its index.
        val layout = if (viewType == TYPE_USER) R.layout.item_chat_user else R.layout.item_chat_ai
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        if (viewType == TYPE_HIDDEN) view.layoutParams = RecyclerView.LayoutParams(0, 0)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // System rows still get their content bound, but it takes no space on screen.
        holder.content.text = messages[position].content
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val content: TextView = view.findViewById(R.id.content)
    }

    /**
     * These values only need to differ from each other. They are private and used only inside this
     * adapter.
     */
    private companion object {
        const val TYPE_USER = 1
        const val TYPE_AI = 2
        const val TYPE_HIDDEN = 3
    }
}
