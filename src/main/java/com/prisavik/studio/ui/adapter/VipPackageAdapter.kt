/*
 * Lists member packages and keeps one selected index, which the page reads back through
 * getSelected rather than through a callback. setData resets the selection to the first package. A
 * tap stores the tapped position and rebinds every row, so the selected state that each row passes
 * to its layout moves to the new row.
 */
package com.prisavik.studio.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.member.MemberPackageData

/**
 * 会员套餐列表：点击选中一项
 */
class VipPackageAdapter : RecyclerView.Adapter<VipPackageAdapter.MyHolder>() {

    private var dataBean: List<MemberPackageData> = emptyList()
    /**
     * Outside code can read it but cannot set it; only setData and taps change it. It starts at 0,
     * so the first package is preselected.
     */
    var selectedIndex = 0
        private set

    fun setData(list: List<MemberPackageData>) {
        dataBean = list
        selectedIndex = 0
        notifyDataSetChanged()
    }

    /**
     * Returns null when the list is empty, because getOrNull yields null for index 0 of an empty
     * list.
     */
    fun getSelected(): MemberPackageData? = dataBean.getOrNull(selectedIndex)

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val price: TextView = itemView.findViewById(R.id.price)
        val desc: TextView = itemView.findViewById(R.id.desc)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_vip_package, parent, false))

    override fun getItemCount(): Int = dataBean.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        holder.name.text = item.packageName
        // A null price leaves only the "¥" sign.
        holder.price.text = "¥${item.price ?: ""}"
        holder.desc.text = item.desc ?: ""
        holder.itemView.isSelected = position == selectedIndex
        holder.itemView.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            selectedIndex = index
            notifyDataSetChanged()
        }
    }
}
