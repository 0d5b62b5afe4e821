/*
 * 场景列表：封面、标题、说明与场景中的角色头像。sceneType 末位是参与人数（含用户），
 * 角色未满时显示添加按钮；点头像可替换该位置的角色。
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
import com.prisavik.studio.data.model.remote.scene.SceneData

class SceneListAdapter(private val context: Context) : RecyclerView.Adapter<SceneListAdapter.ViewHolder>() {

    /**
     * Null until data is set, which gives an item count of zero. setData always stores a fresh
     * copy.
     */
    var dataBean: MutableList<SceneData>? = null
        private set
    private var listener: OnItemClickListener? = null

    fun setData(list: List<SceneData>) {
        dataBean = list.toMutableList()
    }

    fun addData(list: List<SceneData>) {
        // Creates the list on first use, then appends to it.
        dataBean = (dataBean ?: mutableListOf()).apply { addAll(list) }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int = dataBean?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_scene_list, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null list leaves the row unbound.
        val data = dataBean?.get(position) ?: return
        GlideUtil.loadImage(context, data.coverUrl, holder.cover)
        holder.title.text = data.title
        holder.description.text = data.description
        // 角色位数 = 人数 - 1（用户占一位），如 close_3 有两个角色位
        val slots = ((data.sceneType?.lastOrNull()?.digitToIntOrNull() ?: 2) - 1).coerceAtLeast(1)
        // A row has only two avatar slots, so any chats past the second are not shown.
        val chats = data.chats.orEmpty()
        // The third argument decides visibility, so a missing or empty chat list hides both
        // avatars.
        bindPeople(holder.people1, chats.getOrNull(0)?.avatar, chats.size > 0)
        bindPeople(holder.people2, chats.getOrNull(1)?.avatar, chats.size > 1)
        // The slot count is the last character of sceneType read as a digit, minus one for the
        // user, and at least 1. "close_3" gives 2 slots: with one role the add button shows, and
        // with two roles it hides. A type ending in "1", a type ending in a non-digit, or a null
        // type each gives 1 slot.
        holder.addPeople.visibility = if (chats.size < slots) View.VISIBLE else View.GONE
        // Every callback reads the row's position at tap time. The avatar and add callbacks
        // receive only that position.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, holder.bindingAdapterPosition, data) }
        holder.people1.setOnClickListener { listener?.changePeople1(holder.bindingAdapterPosition) }
        holder.people2.setOnClickListener { listener?.changePeople2(holder.bindingAdapterPosition) }
        holder.addPeople.setOnClickListener { listener?.addPeople(holder.bindingAdapterPosition) }
    }

    /**
     * Hidden views skip image loading. Visibility is set on every bind, so recycled rows do not
     * keep old avatars.
     */
    private fun bindPeople(view: ImageView, avatar: String?, shown: Boolean) {
        view.visibility = if (shown) View.VISIBLE else View.GONE
        if (shown) GlideUtil.loadCircleImage(context, avatar, view)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.cover)
        val title: TextView = view.findViewById(R.id.title)
        val description: TextView = view.findViewById(R.id.description)
        val people1: ImageView = view.findViewById(R.id.people1)
        val people2: ImageView = view.findViewById(R.id.people2)
        val addPeople: TextView = view.findViewById(R.id.addPeople)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: SceneData?)
        fun addPeople(position: Int)
        fun changePeople1(position: Int)
        fun changePeople2(position: Int)
    }
}
