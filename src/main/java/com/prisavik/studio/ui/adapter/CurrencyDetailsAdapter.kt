/*
 * Keeps its own list of coin detail rows and shows the title, time and signed amount of each.
 * setData replaces the whole list and redraws every row. addData appends and announces only the
 * new range, which suits paged loading.
 */
package com.prisavik.studio.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R

/** 心动币明细的一行；coinType "1" 收入、"2" 支出 */
data class CurrencyDetailsBean(
    val id: String,
    val title: String,
    val time: String,
    val changeAmount: Long,
    val coinType: String
)

/**
 * 心动币明细列表：setData 替换，addData 追加
 */
class CurrencyDetailsAdapter : RecyclerView.Adapter<CurrencyDetailsAdapter.MyHolder>() {

    /**
     * Owned by the adapter, which copies elements into it, so later changes to the caller's list
     * do not show here.
     */
    private val dataBean = mutableListOf<CurrencyDetailsBean>()

    fun setData(list: List<CurrencyDetailsBean>) {
        dataBean.clear()
        dataBean.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<CurrencyDetailsBean>) {
        val start = dataBean.size
        dataBean.addAll(list)
        // With 20 rows held and 10 added, rows 20 to 29 are announced as inserted. An empty list
        // announces nothing.
        notifyItemRangeInserted(start, list.size)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val time: TextView = itemView.findViewById(R.id.time)
        val amount: TextView = itemView.findViewById(R.id.amount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_currency_details, parent, false))

    override fun getItemCount(): Int = dataBean.size

    /**
     * An amount of 50 shows "+50", -30 shows "-30" and 0 shows "0". coinType is not read when
     * binding.
     */
    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        holder.title.text = item.title
        holder.time.text = item.time
        // 收入带 +，支出本身为负
        holder.amount.text = if (item.changeAmount > 0) "+${item.changeAmount}" else item.changeAmount.toString()
    }
}
