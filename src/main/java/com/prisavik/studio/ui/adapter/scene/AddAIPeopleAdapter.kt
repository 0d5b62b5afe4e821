/*
 * 选人弹窗的角色列表。已在场景中的角色（selectId1、selectId2）不可再选；有亲密度的角色可直接选，
 * 其余要看激励视频解锁。
 */
package com.prisavik.studio.ui.adapter.scene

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

class AddAIPeopleAdapter(private val context: Context) : RecyclerView.Adapter<AddAIPeopleAdapter.ViewHolder>() {

    /**
     * Replaced by setData, which calls no notify method; the caller refreshes afterwards.
     */
    private var dataList: List<AIDetailsData> = emptyList()
    /** 场景类型（去掉人数后缀），如 crush */
    private var type: String? = null
    /**
     * Both ids are read only at bind time, so after changing them the caller must rebind the rows
     * for their buttons to update.
     */
    private var selectId1 = 0
    private var selectId2 = 0
    private var listener: OnItemClickListener? = null

    fun setData(list: List<AIDetailsData>, type: String?) {
        dataList = list
        this.type = type
    }

    fun setSelectId1(id: Int) {
        selectId1 = id
    }

    fun setSelectId2(id: Int) {
        selectId2 = id
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_add_ai_people, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = dataList[position]
        GlideUtil.loadCircleImage(context, data.avatar, holder.avatar)
        holder.name.text = data.aiName
        holder.introduction.text = data.introduction
        // Row taps fire onItemClick in every state, disabled rows included, with the position
        // captured at bind time.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, position, data) }
        when {
            data.id == selectId1 || data.id == selectId2 -> {
                holder.button.text = "已在场景中"
                holder.button.isEnabled = false
                // Clearing the listener matters because a recycled holder may still carry one from
                // another branch.
                holder.button.setOnClickListener(null)
            }
            // Intimacy of 0 or less falls through to the video unlock path.
            data.intimacyValue > 0 -> {
                holder.button.text = "选择该人物"
                holder.button.isEnabled = true
                holder.button.setOnClickListener { listener?.sure(data) }
            }
            else -> {
                holder.button.text = "看视频解锁"
                holder.button.isEnabled = true
                holder.button.setOnClickListener { listener?.lookAds(data) }
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.avatar)
        val name: TextView = view.findViewById(R.id.name)
        val introduction: TextView = view.findViewById(R.id.introduction)
        val button: TextView = view.findViewById(R.id.button)
    }

    /**
     * sure receives the role for a direct pick and lookAds for unlocking by video; onItemClick is
     * the plain row tap.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData?)
        fun sure(dataBean: AIDetailsData)
        fun lookAds(dataBean: AIDetailsData)
    }
}
