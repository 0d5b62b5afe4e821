/*
 * Lists payment channels with an icon, a name and a filled or empty circle. The single selection
 * lives in the isSelected flags of the beans. A row tap moves the selection to that row, redraws
 * the list, then tells the listener. getSelected reads the choice back.
 */
package com.prisavik.studio.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R

/** 一种支付渠道；payChannel 为平台或入口编码 */
data class PayMethodBean(
    val payChannel: String,
    val payName: String,
    val iconRes: Int,
    var isSelected: Boolean
)

/**
 * 支付渠道列表：单选，点击即切换选中项
 */
class PaymentMethodAdapter : RecyclerView.Adapter<PaymentMethodAdapter.MyHolder>() {

    private var dataBean: MutableList<PayMethodBean> = mutableListOf()
    private var onItemClickListener: OnItemClickListener? = null

    fun setData(list: MutableList<PayMethodBean>) {
        // The caller's list object itself is kept, so selection changes write into the caller's
        // beans.
        dataBean = list
        notifyDataSetChanged()
    }

    /** 选中的渠道，没有选中项时为 null */
    fun getSelected(): PayMethodBean? = dataBean.firstOrNull { it.isSelected }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, dataBean: PayMethodBean)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val name: TextView = itemView.findViewById(R.id.name)
        val check: TextView = itemView.findViewById(R.id.check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_payment_method, parent, false))

    override fun getItemCount(): Int = dataBean.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        holder.icon.setImageResource(item.iconRes)
        holder.name.text = item.payName
        // The mark is drawn from the flag on every bind, so a recycled row always shows its own
        // state.
        holder.check.text = if (item.isSelected) "●" else "○"
        holder.itemView.setOnClickListener {
            val index = holder.bindingAdapterPosition
            // A row that is already being removed has no position, and the tap is ignored.
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            // Sets the flag on the tapped index and clears it on all others, so at most one
            // channel is selected. With three channels and a tap on index 2, the flags become
            // false, false, true.
            dataBean.forEachIndexed { i, bean -> bean.isSelected = i == index }
            notifyDataSetChanged()
            // The bean passed is the one captured at bind time.
            onItemClickListener?.onItemClick(it, index, item)
        }
    }
}
