/*
 * Binds the square's top recommendations as avatar-and-name cells and reports taps to an optional
 * listener.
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
import com.prisavik.studio.data.model.remote.square.PlazaPopularityData

/**
 * 广场顶部推荐（猜你喜欢）：头像与名字；setData 不通知列表，调用方自行刷新
 */
class SquareTopRecommendAdapter(val mContext: Context) : RecyclerView.Adapter<SquareTopRecommendAdapter.MyHolder>() {

    /**
     * Public, so callers may also read or replace it directly.
     */
    var dataBean: List<PlazaPopularityData> = emptyList()
    private var mOnItemClickListener: OnItemClickListener? = null

    fun setData(dataBean: List<PlazaPopularityData>) {
        this.dataBean = dataBean
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: PlazaPopularityData)
    }

    /**
     * Passing null removes the listener, after which taps do nothing.
     */
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        mOnItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_square_top_recommend, parent, false))

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        GlideUtil.loadImage(mContext, item.avatar, holder.avatar)
        holder.name.text = item.aiName
        // Both position and item are captured at bind time, so a tap passes the values this row
        // was bound with.
        holder.itemView.setOnClickListener { mOnItemClickListener?.onItemClick(it, position, item) }
    }

    override fun getItemCount(): Int = dataBean.size

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
    }
}
