/*
 * Lists conversations with the role's avatar, name, last message, shortened time and intimacy
 * value. Taps on the row and on the ad button are sent to one listener. setData and addData change
 * the list without notifying, so the caller refreshes the view afterwards. The activity passed to
 * the constructor inflates the rows and is handed to image loading.
 */
package com.prisavik.studio.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.message.MessageRecordData

/**
 * 消息列表：角色头像、名字、最后一条消息与时间、亲密度；“看广告加亲密”按钮回调 lookAds
 */
class MessageAdapter(private val activity: Activity) : RecyclerView.Adapter<MessageAdapter.MyHolder>() {

    /**
     * Always a list owned by the adapter: setData copies its input, so addData never writes into a
     * caller's list.
     */
    private var dataBean: MutableList<MessageRecordData> = mutableListOf()
    private var onItemClickListener: OnItemClickListener? = null

    fun setData(dataBean: List<MessageRecordData>) {
        this.dataBean = dataBean.toMutableList()
    }

    fun addData(dataBean: List<MessageRecordData>) {
        this.dataBean.addAll(dataBean)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: MessageRecordData?)
        fun lookAds(dataBean: MessageRecordData?)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
        val content: TextView = itemView.findViewById(R.id.content)
        val time: TextView = itemView.findViewById(R.id.time)
        val intimacy: TextView = itemView.findViewById(R.id.intimacy)
        val lookAds: TextView = itemView.findViewById(R.id.lookAds)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(activity).inflate(R.layout.item_message, parent, false))

    override fun getItemCount(): Int = dataBean.size

    /**
     * The time keeps only its first 16 characters, so a "yyyy-MM-dd HH:mm:ss" value becomes
     * "yyyy-MM-dd HH:mm". A null time stays null, and shorter strings are kept whole.
     */
    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        GlideUtil.loadCircleImage(activity, item.avatar, holder.avatar)
        holder.name.text = item.aiName
        holder.content.text = item.lastMessage
        // 只显示到分钟
        holder.time.text = item.lastTime?.take(16)
        holder.intimacy.text = "亲密度 ${item.intimacyValue}"
        // The row callback gets the position captured at bind time. The ad button callback gets
        // only the item.
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(it, position, item) }
        holder.lookAds.setOnClickListener { onItemClickListener?.lookAds(item) }
    }
}
