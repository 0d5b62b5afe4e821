/*
 * Shows story cards in a RecyclerView: each bind takes the StoryListData at its position, loads
 * the cover through GlideUtil, and fills the title, introduction, tag labels and a formatted heat
 * value, while the type text is always hidden. The list comes from setData or grows through
 * addData, and neither of them notifies the adapter, so the caller refreshes the view afterwards.
 */
package com.prisavik.studio.ui.adapter.square

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.donkingliang.labels.LabelsView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.square.StoryListData

class SquarePlotAdapter(val mContext: Context) : RecyclerView.Adapter<SquarePlotAdapter.MyHolder>() {

    private var mOnItemClickListener: OnItemClickListener? = null
    var dataBean: List<StoryListData> = mutableListOf()

    fun setData(dataBean: List<StoryListData>) {
        this.dataBean = dataBean
    }

    /**
     * Appends to the current list in place, so the list held at that moment must be a MutableList,
     * as the initial one is.
     */
    fun addData(dataBean: List<StoryListData>) {
        (this.dataBean as MutableList).addAll(dataBean)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: StoryListData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_square_plot, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        var imgUrl = item.coverUrl
        // 视频封面取首帧
        if (imgUrl != null && imgUrl.endsWith(".mp4", ignoreCase = true)) {
            imgUrl = "$imgUrl?vframe/jpg/offset/0"
        }
        GlideUtil.loadImage(mContext, imgUrl, holder.img)
        holder.title.text = item.storyName
        holder.details.text = item.introduction
        holder.type.visibility = View.GONE

        // 格式化热度值
        val heatValue = item.heatValue
        // Values from 10000 up are shown in units of 万 with one decimal: 12345 gives 1.2345 and
        // prints "1.2万", while 9999 prints "9999".
        val hotCount = if (heatValue >= 10000) {
            String.format("%.1f万", heatValue / 10000.0)
        } else {
            heatValue.toString()
        }
        holder.hotCount.text = hotCount
        holder.labelView.setLabels(item.tagNames)
        FontManager.applyFont(holder.labelView, 0)
        // 点击事件
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener {
                mOnItemClickListener!!.onItemClick(it, position, item)
            }
        }
    }

    override fun getItemCount(): Int = dataBean.size

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var img: ImageView = itemView.findViewById(R.id.img)
        var title: TextView = itemView.findViewById(R.id.title)
        var details: TextView = itemView.findViewById(R.id.details)
        var labelView: LabelsView = itemView.findViewById(R.id.labelView)
        var hotCount: TextView = itemView.findViewById(R.id.hotCount)
        var type: TextView = itemView.findViewById(R.id.type)
    }

    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
