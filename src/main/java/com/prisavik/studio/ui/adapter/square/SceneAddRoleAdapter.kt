/*
 * Lists a story's role slots and reports slot taps so the caller can pick a player. Each slot is
 * labeled with its actor's display name, or with an add prompt when no actor type is set.
 */
package com.prisavik.studio.ui.adapter.square

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.square.RoleList

/**
 * 剧情的角色位：显示谁扮演（未选时为“添加角色”），点击选择扮演者
 */
class SceneAddRoleAdapter(private val mContext: Context) : RecyclerView.Adapter<SceneAddRoleAdapter.MyHolder>() {

    var dataBean = mutableListOf<RoleList>()
    private var listener: OnItemClickListener? = null

    fun setData(dataBean: MutableList<RoleList>) {
        // Keeps the caller's list itself, not a copy, and calls no notify method, so the caller
        // refreshes after setting it.
        this.dataBean = dataBean
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_scene_add_role, parent, false))

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val data = dataBean[position]
        holder.name.text = if (data.actorType.isNullOrEmpty()) "添加角色" else data.actorDisplayName
        if (data.avatarUrl.isNullOrEmpty()) {
            // Clears the image so a recycled row does not show another slot's avatar.
            holder.avatar.setImageDrawable(null)
        } else {
            GlideUtil.loadImage(mContext, data.avatarUrl, holder.avatar)
        }
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            // A row that is being removed has no position, so the tap is dropped; otherwise the
            // item is read from dataBean at click time.
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            listener?.onItemClick(it, pos, dataBean[pos])
        }
    }

    override fun getItemCount(): Int = dataBean.size

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: RoleList)
    }
}
