/*
 * Shows order rows with the package name, order number, time, amount and status name. setData
 * copies the new list into the adapter's own list and redraws all rows. addData appends and
 * announces only the new range, so pages can be added below the existing rows.
 */
package com.prisavik.studio.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R

/** 订单列表的一行 */
data class OrderBean(
    val id: String,
    val packageName: String,
    val orderNo: String,
    val time: String,
    val amount: String,
    val statusName: String,
    val rechargeUserId: String?
)

/**
 * 订单记录列表：setData 替换，addData 追加
 */
class OrderListAdapter : RecyclerView.Adapter<OrderListAdapter.MyHolder>() {

    private val dataBean = mutableListOf<OrderBean>()

    /**
     * Copies the elements, so the caller may keep changing its own list without affecting the
     * adapter.
     */
    fun setData(list: MutableList<OrderBean>) {
        dataBean.clear()
        dataBean.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<OrderBean>) {
        val start = dataBean.size
        dataBean.addAll(list)
        // With 10 rows held and 5 added, the range 10 to 14 is announced.
        notifyItemRangeInserted(start, list.size)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val packageName: TextView = itemView.findViewById(R.id.packageName)
        val orderNo: TextView = itemView.findViewById(R.id.orderNo)
        val time: TextView = itemView.findViewById(R.id.time)
        val amount: TextView = itemView.findViewById(R.id.amount)
        val status: TextView = itemView.findViewById(R.id.status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false))

    override fun getItemCount(): Int = dataBean.size

    /**
     * Only the order number and the amount get fixed prefixes. id and rechargeUserId are not
     * shown.
     */
    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        holder.packageName.text = item.packageName
        holder.orderNo.text = "订单号：${item.orderNo}"
        holder.time.text = item.time
        holder.amount.text = "¥${item.amount}"
        holder.status.text = item.statusName
    }
}
