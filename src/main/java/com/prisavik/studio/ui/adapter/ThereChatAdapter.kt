/*
 * Shows the messages of a three-person scene, taken from a list of request messages.
 * getItemViewType marks system messages and user "继续P<n>" turns as hidden, and onCreateViewHolder
 * gives those rows zero size. As a result, every message keeps its index while only real dialogue
 * is visible. On shown rows, user text loses its trailing P-digit. AI text has its leading 【name】
 * split off, and that name picks the role's avatar from the scene's chats.
 */
package com.prisavik.studio.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.data.model.remote.square.Chats

/**
 * 三人场景消息列表。AI 回复以【角色名】开头，按名字取头像；用户消息去掉发给哪位角色的 P0/P1 后缀；
 * 系统提示和“继续P<n>”轮次各占一个不显示的空行，让行号与对话列表一致
 */
class ThereChatAdapter(
    private val context: Context,
    private val chats: List<Chats>?
) : RecyclerView.Adapter<ThereChatAdapter.ViewHolder>() {

    /**
     * Holds a private copy taken by setData. The adapter does not notify when the data changes.
     */
    private var data: List<MessageListRequest> = emptyList()

    fun setData(list: List<MessageListRequest>) {
        data = list.toList()
    }

    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        // "继续P2" is hidden, but "继续P12" and "继续P2 " are shown, because the pattern must match the
        // whole text with exactly one digit.
        val hidden = item.role == "system" || (item.role == "user" && CONTINUE.matches(item.content.orEmpty()))
        return if (hidden) TYPE_HIDDEN else TYPE_SHOWN
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_room_message, parent, false)
        // Zero width and height keep the row in the list without taking up space.
        if (viewType == TYPE_HIDDEN) view.layoutParams = RecyclerView.LayoutParams(0, 0)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Hidden rows have nothing to bind.
        if (holder.itemViewType == TYPE_HIDDEN) return
        val item = data[position]
        val content = item.content.orEmpty()
        if (item.role == "user") {
            holder.name.text = "我"
            // Only a P followed by one digit at the very end is removed: "你好P1" becomes "你好",
            // while "你好P10" stays as it is.
            holder.content.text = content.replace(SUFFIX, "")
            // Clears any avatar left on a recycled row.
            holder.avatar.setImageDrawable(null)
            return
        }
        // The name is the text between a leading 【 and the first 】, so "【role】hi" gives "role".
        val name = NAME.find(content)?.value
        // A name with no match in chats is still shown, but a null avatar is loaded.
        val chat = chats?.firstOrNull { it.aiName == name }
        holder.name.text = name ?: chat?.aiName
        // Without a leading name, the whole text is shown and the name line ends up empty.
        holder.content.text = if (name != null) content.substringAfter("】") else content
        GlideUtil.loadImage(context, chat?.avatar, holder.avatar)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.avatar)
        val name: TextView = view.findViewById(R.id.name)
        val content: TextView = view.findViewById(R.id.content)
    }

    private companion object {
        const val TYPE_SHOWN = 0
        const val TYPE_HIDDEN = 1
        /**
         * The whole text must be "继续P" followed by exactly one digit.
         */
        val CONTINUE = Regex("^继续P\\d$")
        /**
         * Matches a P followed by one digit at the end of the text.
         */
        val SUFFIX = Regex("P\\d$")
        /**
         * The match is lazy, so it stops at the first 】.
         */
        val NAME = Regex("(?<=^【).*?(?=】)")
    }
}
