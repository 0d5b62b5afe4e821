package com.prisavik.studio.ui.adapter.harem

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.databinding.ItemAddRoleBinding

/**
 * 选角列表：后宫角色，以及（副本选角时排在首位的）用户自己。
 * 点击回调带出演类型：用户自己为 "USER"，角色为 "AI"
 */
class AddRoleAdapter(private val context: Context) : RecyclerView.Adapter<AddRoleAdapter.ViewHolder>() {

    private val dataList = mutableListOf<AIDetailsData>()
    private var listener: OnItemClickListener? = null

    fun setData(list: List<AIDetailsData>) {
        dataList.clear()
        dataList.addAll(list)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData?, actorType: String)
    }

    class ViewHolder(val binding: ItemAddRoleBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemAddRoleBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = dataList.size

    private fun isUser(data: AIDetailsData): Boolean = data.id.toString() == App.getUserInfo().id

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = dataList[position]
        val user = isUser(data)
        holder.binding.tvName.text = if (user) "${data.aiName ?: ""}（我）" else data.aiName ?: data.name ?: ""
        holder.binding.tvIntimacy.text = if (user) "" else "亲密度 ${data.intimacyValue}"
        GlideUtil.loadCircleImage(context, if (user) App.getUserInfo().avatarUrl else data.avatar, holder.binding.ivAvatar)
        holder.itemView.setOnClickListener {
            listener?.onItemClick(it, holder.bindingAdapterPosition, data, if (user) "USER" else "AI")
        }
    }
}
