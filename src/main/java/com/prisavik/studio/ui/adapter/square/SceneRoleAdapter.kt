/*
 * Shows candidate roles for a new scene and toggles each row's selection on tap. Selection is kept
 * as positions in selectedPositions, which the caller reads directly. Each tap flips that
 * position, rebinds the row so its check label changes, then tells the listener which item was
 * tapped.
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
import com.prisavik.studio.data.model.remote.chat.AIDetailsData

/**
 * 创建场景的角色列表：点击切换选中，selectedPositions 为选中的位置
 */
class SceneRoleAdapter(private val mContext: Context) : RecyclerView.Adapter<SceneRoleAdapter.MyHolder>() {

    var dataBean = mutableListOf<AIDetailsData>()
    /**
     * Public and mutable, so outside code can read or change the selection; changes made there
     * need a rebind before they show.
     */
    val selectedPositions = mutableSetOf<Int>()
    private var listener: OnItemClickListener? = null

    fun setData(dataBean: List<AIDetailsData>) {
        this.dataBean.clear()
        this.dataBean.addAll(dataBean)
        // Positions refer to the old list, so the selection is dropped along with it; no notify
        // method is called here.
        selectedPositions.clear()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_scene_role, parent, false))

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val data = dataBean[position]
        GlideUtil.loadImage(mContext, data.avatar, holder.avatar)
        holder.name.text = data.aiName
        holder.introduction.text = data.introduction
        holder.check.isSelected = position in selectedPositions
        holder.check.text = if (position in selectedPositions) "已选" else "选择"
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // remove returns false when the position was not selected, and only then is it added,
            // so one tap flips the state.
            if (!selectedPositions.remove(pos)) selectedPositions.add(pos)
            notifyItemChanged(pos)
            // getOrNull hands the listener null if the position is outside dataBean.
            listener?.onItemClick(it, pos, dataBean.getOrNull(pos))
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
        fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData?)
    }
}
