/*
 * 名人堂轮播：列表首尾相接，位置取模落到真实数据上。未解锁的卡片显示看广告按钮和已看次数，
 * 同一张卡片的两次广告共用一个广告组 id，服务端凭它确认看满两次。
 */
package com.prisavik.studio.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.ranking.HallData

class CarouselAdapter(private val context: Context) : RecyclerView.Adapter<CarouselAdapter.ViewHolder>() {

    private var dataList: List<HallData> = emptyList()
    private var listener: OnItemClickListener? = null
    /** 名人 id 到其解锁广告组 id */
    private val adGroupIds = HashMap<Int, String>()

    fun setData(list: List<HallData>) {
        dataList = list
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /** 有数据时给出足够大的位置范围，形成循环 */
    override fun getItemCount(): Int = if (dataList.isEmpty()) 0 else LOOP_COUNT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_carousel, parent, false))

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The modulo maps the large position range onto the data, e.g. with 3 items position
        // 100001 shows item 2. getItemCount returns 0 for an empty list, so there is no division
        // by zero here.
        val realPosition = position % dataList.size
        val data = dataList[realPosition]
        holder.name.text = data.aiName
        GlideUtil.loadImage(context, data.avatar, holder.img)
        // A null unlocked flag counts as locked.
        val unlocked = data.unlocked == true
        holder.lookAds.visibility = if (unlocked) View.GONE else View.VISIBLE
        // Shows adsNum as received, e.g. "看广告解锁(1/2)".
        holder.lookAds.text = "看广告解锁(${data.adsNum}/$UNLOCK_ADS)"
        // The click reports the real index, not the looped position.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, realPosition, data) }
        holder.lookAds.setOnClickListener {
            // The id is created on the first ad tap for a given celebrity id. It is then reused
            // for every tap on any copy of that card, for as long as this adapter lives.
            val groupId = adGroupIds.getOrPut(data.id) { AdIdGenerator.generateIdForAdGroupId() }
            listener?.lookAds(groupId, data)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.img)
        val name: TextView = view.findViewById(R.id.name)
        val lookAds: TextView = view.findViewById(R.id.lookAds)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, dataBean: HallData?)
        fun lookAds(adGroupId: String, dataBean: HallData?)
    }

    companion object {
        /**
         * Fixed item count for any non-empty list. The carousel ends only after this many
         * positions.
         */
        const val LOOP_COUNT = 200000
        /** 解锁一位名人要看的广告数 */
        const val UNLOCK_ADS = 2
    }
}
