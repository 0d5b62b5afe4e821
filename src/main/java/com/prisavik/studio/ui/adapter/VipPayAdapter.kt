/*
 * Renders payment methods with a filled or hollow dot and sets each row's selected state, both
 * taken from the item's own selected flag. The adapter keeps no selection of its own: a tap only
 * forwards the view and position to the listener. The page must update the flags, pass the list in
 * again and refresh the adapter itself.
 */
package com.prisavik.studio.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.PaymentMethodV3Data

/**
 * 收银台支付方式列表：选中项高亮，点击交给页面切换
 */
class VipPayAdapter(private val context: Context) : RecyclerView.Adapter<VipPayAdapter.MyHolder>() {

    private var dataBean: List<PaymentMethodV3Data> = emptyList()
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Stores the list without any notify call, so the caller must refresh the adapter afterwards
     * for rows to change.
     */
    fun setData(dataBean: List<PaymentMethodV3Data>) {
        this.dataBean = dataBean
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val check: TextView = itemView.findViewById(R.id.check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(context).inflate(R.layout.item_vip_pay, parent, false))

    override fun getItemCount(): Int = dataBean.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        holder.name.text = item.displayName()
        // "●" marks the item whose selected flag is true and "○" marks the rest. Several items may
        // carry the flag at once.
        holder.check.text = if (item.selected) "●" else "○"
        holder.itemView.isSelected = item.selected
        holder.itemView.setOnClickListener {
            val index = holder.bindingAdapterPosition
            // Ignores taps on a row that no longer has an adapter position.
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            onItemClickListener?.onItemClick(it, index)
        }
    }
}
