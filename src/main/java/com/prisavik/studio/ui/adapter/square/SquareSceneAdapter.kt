/*
 * Binds multi-scene entries into cards inflated from item_square_plot. Each card shows a
 * background image, a name, a description, a popularity count, a player-count tag and labels.
 * dataBean is replaced by setData or extended by addData without notifying RecyclerView, so the
 * caller refreshes afterwards. Only the whole row is clickable, and only if the listener was set
 * before that row was bound.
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
import com.prisavik.studio.data.model.remote.square.MultiSceneData

class SquareSceneAdapter(
    val mContext: Context
) : RecyclerView.Adapter<SquareSceneAdapter.MyHolder>() {

    var dataBean: MutableList<MultiSceneData> = mutableListOf()

    /**
     * 设置数据
     */
    fun setData(dataBean: MutableList<MultiSceneData>) {
        // Stores the caller's list reference, so a later addData grows that same list.
        this.dataBean = dataBean
    }

    /**
     * 添加数据
     */
    fun addData(dataBean: MutableList<MultiSceneData>) {
        this.dataBean.addAll(dataBean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_square_plot, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean.get(position)

        var path = item.sceneBg
        // Matches ".mp4" ignoring case; a null sceneBg is passed unchanged.
        if (path?.endsWith(".mp4", true) == true) {
            path += "?vframe/jpg/offset/0"
        }
        GlideUtil.loadImage(mContext, path, holder.img)
        holder.title.text = item.sceneName
        holder.details.text = item.sceneDescription
        // Null counts show as 0. From 10000 up, the value over 10000 is shown with one decimal,
        // e.g. 25600 gives 2.56 and prints "2.6万", while 9999 stays "9999".
        val popularity = item.popularity ?: 0
        holder.hotCount.text = if (popularity >= 10000) {
            "%.1f万".format(popularity / 10000.0)
        } else {
            popularity.toString()
        }
        // Only the last character of sceneType decides the tag, e.g. "x2" gives "双人" and "13"
        // gives "三人". Null, empty or any other ending clears the text, so a recycled holder never
        // keeps the previous row's tag.
        if(item.sceneType?.takeLast(1) == "2") {
            holder.type.text = "双人"
        } else if(item.sceneType?.takeLast(1) == "3") {
            holder.type.text = "三人"
        } else {
            holder.type.text = ""
        }
        holder.labelView.setLabels(item.tags)
        FontManager.applyFont(holder.labelView, 0)

        if (mOnItemClickListener != null) {
            // The listener receives the position and item captured at this bind.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mOnItemClickListener!!.onItemClick(view, position, item)
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return dataBean.size
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var img: ImageView = itemView.findViewById(R.id.img)
        var title: TextView = itemView.findViewById(R.id.title)
        var details: TextView = itemView.findViewById(R.id.details)
        var labelView: LabelsView = itemView.findViewById(R.id.labelView)
        var hotCount: TextView = itemView.findViewById(R.id.hotCount)
        var type: TextView = itemView.findViewById(R.id.type)
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    /**
     * 点击接口
     */
    interface OnItemClickListener {
        /**
         * item点击
         */
        fun onItemClick(view: View?, position: Int, dataBean: MultiSceneData)
    }

    /**
     * set监听
     */
    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
