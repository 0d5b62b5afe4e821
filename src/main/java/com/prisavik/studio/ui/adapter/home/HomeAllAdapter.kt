/*
 * Shows a scrolling list of RoleListData rows, each with a cover image, avatar, name,
 * introduction, popularity count and tags. onBindViewHolder turns each record into view content
 * through GlideUtil and FontManager. Taps on the row, the avatar area and the two icon buttons all
 * go to one OnItemClickListener. That listener has to be set before rows are bound, because
 * handlers are attached only during binding.
 */
package com.prisavik.studio.ui.adapter.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.donkingliang.labels.LabelsView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.user.RoleListData

class HomeAllAdapter(val mContext: Context) : RecyclerView.Adapter<HomeAllAdapter.MyHolder>() {

    private var mOnItemClickListener: OnItemClickListener? = null

    var dataBean: MutableList<RoleListData> = mutableListOf()

    /**
     * Keeps the caller's list by reference rather than copying it, so later addData calls append
     * into that same list object.
     */
    fun setData(dataBean: MutableList<RoleListData>) {
        this.dataBean = dataBean
    }

    /**
     * Appends after the existing rows in place, so new items take positions starting at the old
     * size.
     */
    fun addData(dataBean: MutableList<RoleListData>) {
        this.dataBean.addAll(dataBean)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, dataBean: RoleListData)
        fun friend(view: View, position: Int, dataBean: RoleListData)
        fun addHarem(view: View, position: Int, dataBean: RoleListData)
        fun goInfo(view: View, position: Int, dataBean: RoleListData)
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
        var headImgLayout: LinearLayout = itemView.findViewById(R.id.headImgLayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_all, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]

        // 处理图片URL，如果是视频则截取第一帧
        var imageUrl = item?.bigImage
        imageUrl?.let {
            // The check ignores case, so a URL ending in ".MP4" also gets the frame suffix; other
            // URLs, including ones that already carry a query, load unchanged.
            if (it.endsWith(".mp4", ignoreCase = true)) {
                imageUrl = "$it?vframe/jpg/offset/0"
            }
        }

        GlideUtil.loadImage(mContext, imageUrl, holder.img)
        GlideUtil.loadImage(mContext, item?.avatar, holder.headImg)

        holder.name.text = item?.aiName
        holder.details.text = item?.introduction

        // 处理人气数值
        val popularityValue = item?.popularity ?: 0
        // A missing popularity counts as 0. From 10000 up, the value is divided by 10000 and shown
        // with one decimal, so 12345 gives 1.2345 and then "1.2W人气", while 9999 stays "9999人气".
        holder.hot.text = if (popularityValue >= 10000) {
            String.format("%.1fW人气", popularityValue / 10000.0)
        } else {
            "${popularityValue}人气"
        }

        FontManager.applyFont(holder.details)
        holder.labelView.setLabels(item?.tags)
        FontManager.applyFont(holder.labelView, 0)

        // Each lambda captures this bind's position and item, so a handler reports the row as it
        // was when bound.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener {
                mOnItemClickListener!!.onItemClick(it, position, item)
            }
            holder.headImgLayout.setOnClickListener {
                mOnItemClickListener!!.goInfo(it, position, item)
            }
            holder.addHarem.setOnClickListener {
                mOnItemClickListener!!.addHarem(it, position, item)
            }
            holder.friend.setOnClickListener {
                mOnItemClickListener!!.friend(it, position, item)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataBean?.size ?: 0
    }

    /**
     * Passing null means later bindings attach no new handlers.
     */
    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
