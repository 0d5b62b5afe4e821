/*
 * Lists AI roles with a circular avatar, a name and an intimacy value so one can be chosen for the
 * ranking. There are two listener paths: tapping the row reports the view, position and record,
 * and tapping the sure button reports only the role id as a string. setData swaps the list without
 * notifying, so the caller refreshes the adapter.
 */
package com.prisavik.studio.ui.adapter.rank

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
 * 排行榜选择角色列表：整行点击回调 onItemClick，“选择”按钮回调 sure(角色 id)
 */
class SelectAIAdapter(private val context: Context) : RecyclerView.Adapter<SelectAIAdapter.MyHolder>() {

    private var dataBean: List<AIDetailsData> = emptyList()
    private var onItemClickListener: OnItemClickListener? = null

    fun setData(dataBean: List<AIDetailsData>) {
        this.dataBean = dataBean
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData?)
        fun sure(aiId: String)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
        val intimacy: TextView = itemView.findViewById(R.id.intimacy)
        val sure: TextView = itemView.findViewById(R.id.sure)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(context).inflate(R.layout.item_select_ai, parent, false))

    override fun getItemCount(): Int = dataBean.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        GlideUtil.loadCircleImage(context, item.avatar, holder.avatar)
        holder.name.text = item.aiName
        // Shows the raw intimacy value after the "亲密度 " label.
        holder.intimacy.text = "亲密度 ${item.intimacyValue}"
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(it, position, item) }
        // The id is converted with toString. Because the button has its own click listener, a tap
        // on it is handled there and does not trigger the row's onItemClick.
        holder.sure.setOnClickListener { onItemClickListener?.sure(item.id.toString()) }
    }
}
