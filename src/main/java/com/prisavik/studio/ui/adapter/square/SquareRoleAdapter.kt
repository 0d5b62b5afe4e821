/*
 * Binds a list of popularity entries into cards inflated from item_home_all, one card per
 * position. Each card shows a cover image, an avatar, a name, an introduction, a popularity count
 * and tag labels. dataBean is replaced by setData or extended by addData, and neither call
 * notifies RecyclerView, so the caller must refresh afterwards. Clicks go through one optional
 * OnItemClickListener. It must be set before rows bind, because onBindViewHolder wires the row,
 * addHarem and friend clicks only when a listener is present at that moment.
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
import com.prisavik.studio.data.model.remote.square.PlazaPopularityData

class SquareRoleAdapter(
    val mContext: Context
) : RecyclerView.Adapter<SquareRoleAdapter.MyHolder>() {

    /**
     * Backs getItemCount and onBindViewHolder, whose position indexes straight into it.
     */
    var dataBean: MutableList<PlazaPopularityData> = mutableListOf()

    /**
     * 设置数据
     */
    fun setData(dataBean: MutableList<PlazaPopularityData>) {
        // Keeps the caller's list itself, not a copy, so later addData calls and outside edits
        // change the same list.
        this.dataBean = dataBean
    }

    /**
     * 添加数据
     */
    fun addData(dataBean: MutableList<PlazaPopularityData>) {
        // Appends to whatever list is current, which after setData is the caller's own list.
        this.dataBean.addAll(dataBean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_all, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean.get(position)

        var path = item.bigImage
        // The match ignores case, so "clip.MP4" also gets the suffix; a null path skips this and
        // is passed unchanged to GlideUtil.
        if (path?.endsWith(".mp4", true) == true) {
            path += "?vframe/jpg/offset/0"
        }
        GlideUtil.loadImage(mContext, path, holder.img)
        GlideUtil.loadImage(mContext, item.avatar, holder.headImg)
        holder.name.text = item.aiName
        holder.details.text = item.introduction
        // Null counts show as 0. From 10000 up, the value is divided by 10000 and printed with one
        // decimal, e.g. 12345 gives 1.2345 and prints "1.2W人气", while 9999 prints "9999人气".
        val popularity = item.popularity ?: 0
        holder.hot.text = if (popularity >= 10000) {
            "%.1fW人气".format(popularity / 10000.0)
        } else {
            "${popularity}人气"
        }

        holder.labelView.setLabels(item.tags)
        FontManager.applyFont(holder.labelView, 0)

        // Each handler captures the position and item of this bind and forwards them to the
        // listener.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mOnItemClickListener!!.onItemClick(view, position, item)
                }
            })
            holder.addHarem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mOnItemClickListener!!.addHarem(view, position, item)
                }
            })
            holder.friend.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mOnItemClickListener!!.friend(view, position, item)
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return dataBean.size
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var img: ImageView = itemView.findViewById(R.id.img)
        var headImg: ImageView = itemView.findViewById(R.id.headImg)
        var name: TextView = itemView.findViewById(R.id.name)
        var hot: TextView = itemView.findViewById(R.id.hot)
        var addHarem: ImageView = itemView.findViewById(R.id.addHarem)
        var friend: ImageView = itemView.findViewById(R.id.friend)
        var details: TextView = itemView.findViewById(R.id.details)
        var labelView: LabelsView = itemView.findViewById(R.id.labelView)
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    /**
     * 点击接口
     */
    interface OnItemClickListener {
        /**
         * item点击
         */
        fun onItemClick(view: View?, position: Int, dataBean: PlazaPopularityData)

        /**
         * The default empty bodies here and on friend let implementers override only onItemClick.
         */
        fun addHarem(view: View?, position: Int, dataBean: PlazaPopularityData) {}

        fun friend(view: View?, position: Int, dataBean: PlazaPopularityData) {}
    }

    /**
     * set监听
     */
    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
