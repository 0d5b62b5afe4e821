/*
 * Lets the user pick one actor from a list in which position 0 is treated as the user and every
 * other position as an AI role. The selection is stored as a position. A tap stores it, redraws
 * all rows so the label flips between "已选" and "选择", and reports the view, position, record and
 * actor type to the listener. setData copies the records into the adapter's own list but neither
 * notifies nor resets the selection.
 */
package com.prisavik.studio.ui.adapter.harem

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.chat.AIDetailsData

/**
 * 选择扮演者：调用方把用户自己放在第一位，点击第一位为 "USER"，其余为 "AI"；单选
 */
class AddRoleAdapter(private val mContext: Context) : RecyclerView.Adapter<AddRoleAdapter.MyHolder>() {

    /**
     * The list is public and mutable, so outside code can change it directly; rows follow those
     * changes only after a notify.
     */
    var dataBean = mutableListOf<AIDetailsData>()
    /**
     * -1 means nothing is chosen, so no row is marked until the first tap.
     */
    private var selectedPosition = -1
    private var listener: OnItemClickListener? = null

    fun setData(dataBean: List<AIDetailsData>) {
        this.dataBean.clear()
        this.dataBean.addAll(dataBean)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_scene_role, parent, false))

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val data = dataBean[position]
        if (data.avatar.isNullOrEmpty()) {
            holder.avatar.setImageDrawable(null)
        } else {
            GlideUtil.loadImage(mContext, data.avatar, holder.avatar)
        }
        // Position 0 gets the "（我自己）" suffix; a null name there shows only the suffix.
        holder.name.text = if (position == 0) "${data.aiName.orEmpty()}（我自己）" else data.aiName
        holder.introduction.text = data.introduction
        holder.check.isSelected = position == selectedPosition
        holder.check.text = if (position == selectedPosition) "已选" else "选择"
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            selectedPosition = pos
            notifyDataSetChanged()
            // The actor type depends on position alone: 0 gives "USER" and any other position
            // gives "AI", whatever the record contains.
            listener?.onItemClick(it, pos, dataBean[pos], if (pos == 0) "USER" else "AI")
        }
    }

    override fun getItemCount(): Int = dataBean.size

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
        val introduction: TextView = itemView.findViewById(R.id.introduction)
        val check: TextView = itemView.findViewById(R.id.check)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData?, actorType: String)
    }
}
