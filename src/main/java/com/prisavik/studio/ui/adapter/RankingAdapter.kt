/*
 * Shows a grid of roles with an image, a name and a rank label, and reports taps with the role's
 * data. setData copies the list, and addData appends to that copy. Neither notifies the adapter,
 * so the caller refreshes the view. getDataBean lets callers read the current list.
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
import com.prisavik.studio.data.model.remote.user.RecordsData

/**
 * 排行榜网格：角色大图与名字，点击回调
 */
class RankingAdapter(private val context: Context) : RecyclerView.Adapter<RankingAdapter.MyHolder>() {

    private var dataBean: MutableList<RecordsData> = mutableListOf()
    private var onItemClickListener: OnItemClickListener? = null

    fun setData(dataBean: List<RecordsData>) {
        this.dataBean = dataBean.toMutableList()
    }

    fun addData(dataBean: List<RecordsData>) {
        this.dataBean.addAll(dataBean)
    }

    /**
     * Returns the adapter's own list typed as read-only, not a copy, so it reflects later addData
     * calls.
     */
    fun getDataBean(): List<RecordsData> = dataBean

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: RecordsData?)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.image)
        val name: TextView = itemView.findViewById(R.id.name)
        val rank: TextView = itemView.findViewById(R.id.rank)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(context).inflate(R.layout.item_ranking, parent, false))

    override fun getItemCount(): Int = dataBean.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        // Uses the large image when present, otherwise the avatar.
        GlideUtil.loadImage(context, item.bigImage ?: item.avatar, holder.image)
        holder.name.text = item.aiName
        // The label comes from the row position, not from the data: the third item shows "NO.3",
        // so the list must arrive in rank order.
        holder.rank.text = "NO.${position + 1}"
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(it, position, item) }
    }
}
