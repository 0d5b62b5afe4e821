/*
 * Shows users ranked by intimacy value. setData replaces the list and the gender without
 * notifying, so the caller refreshes the view afterwards. Each bind picks a medal or a number from
 * rankNo, a loaded avatar or a default image, and the user's nickname or a generated one. It then
 * hooks the row tap to the listener.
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
import com.prisavik.studio.common.utils.NicknameGenerator
import com.prisavik.studio.data.model.remote.ranking.RankingData

/**
 * 亲密度榜：前三名显示奖牌，其余显示名次；没有称呼的用户按 id 生成
 */
class IntimacyRankingAdapter(private val context: Context) : RecyclerView.Adapter<IntimacyRankingAdapter.MyHolder>() {

    /**
     * Held by reference and never changed by the adapter itself.
     */
    private var dataBean: List<RankingData> = emptyList()
    /** 角色性别（0 男 1 女），决定默认头像 */
    private var gender = 0
    private var onItemClickListener: OnItemClickListener? = null

    fun setData(dataBean: List<RankingData>, gender: Int) {
        this.dataBean = dataBean
        this.gender = gender
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: RankingData?)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rankIcon: ImageView = itemView.findViewById(R.id.rankIcon)
        val rankNumber: TextView = itemView.findViewById(R.id.rankNumber)
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
        val intimacy: TextView = itemView.findViewById(R.id.intimacy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(context).inflate(R.layout.item_intimacy_ranking, parent, false))

    override fun getItemCount(): Int = dataBean.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        // Ranks 1, 2 and 3 map to a medal drawable. Every other rank, including 0 or a negative
        // value, maps to 0, which means no medal.
        val medal = when (item.rankNo) {
            1 -> R.drawable.ic_jin
            2 -> R.drawable.ic_yin
            3 -> R.drawable.ic_tong
            else -> 0
        }
        // Exactly one of the icon and the number is visible. Setting both on every bind also
        // resets recycled rows: a row reused from rank 2 for rank 7 hides the medal again.
        holder.rankIcon.visibility = if (medal != 0) View.VISIBLE else View.GONE
        holder.rankNumber.visibility = if (medal != 0) View.GONE else View.VISIBLE
        if (medal != 0) holder.rankIcon.setImageResource(medal)
        holder.rankNumber.text = item.rankNo.toString()
        // A null, empty or whitespace-only URL shows the default head image instead of starting a
        // load.
        if (item.avatarUrl.isNullOrBlank()) {
            holder.avatar.setImageResource(R.drawable.ic_head_img)
        } else {
            GlideUtil.loadCircleImage(context, item.avatarUrl, holder.avatar)
        }
        // A null or blank nickname is replaced by a name generated from userId.
        holder.name.text = item.userNickname?.takeIf { it.isNotBlank() } ?: NicknameGenerator.generate(item.userId)
        holder.intimacy.text = item.intimacyValue.toString()
        // The listener gets the position captured at bind time, not one read at tap time.
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(it, position, item) }
    }
}
