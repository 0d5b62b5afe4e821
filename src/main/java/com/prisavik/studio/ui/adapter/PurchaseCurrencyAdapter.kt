/*
 * Lists coin packages with their coin count and price, and marks the row at selectedIndex as
 * selected. Row taps and price taps go to separate listeners. Neither tap changes the selection,
 * which moves only through setSelectedIndex. setData and setSelectedIndex both redraw every row.
 */
package com.prisavik.studio.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager

/**
 * 心动币充值包列表：整项点击与价格按钮点击分别回调；选中项高亮
 */
class PurchaseCurrencyAdapter : RecyclerView.Adapter<PurchaseCurrencyAdapter.MyHolder>() {

    /**
     * The caller's list object is kept as it is.
     */
    private var dataBean: MutableList<CurrencyPackageBean> = mutableListOf()
    /**
     * -1 means no package is selected: no row is highlighted and getSelected returns null.
     */
    private var selectedIndex = -1
    private var onItemClickListener: OnItemClickListener? = null
    private var onPriceClickListener: OnPriceClickListener? = null

    fun setData(dataBean: MutableList<CurrencyPackageBean>) {
        this.dataBean = dataBean
        notifyDataSetChanged()
    }

    /**
     * An index outside the list highlights no row, and getSelected returns null for it.
     */
    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        notifyDataSetChanged()
    }

    /** 当前选中的充值包，未选时为 null */
    fun getSelected(): CurrencyPackageBean? = dataBean.getOrNull(selectedIndex)

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun setOnPriceClickListener(listener: OnPriceClickListener) {
        onPriceClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: CurrencyPackageBean?)
    }

    interface OnPriceClickListener {
        fun onPriceClick(view: View?, position: Int, dataBean: CurrencyPackageBean?)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coin: TextView = itemView.findViewById(R.id.coin)
        val price: TextView = itemView.findViewById(R.id.price)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_purchase_currency, parent, false)
        // Runs once for each created view, not on every bind.
        FontManager.applyFontByTag(view)
        return MyHolder(view)
    }

    override fun getItemCount(): Int = dataBean.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        // A missing coin count shows as "0心动币", and a missing price shows as a bare "¥".
        holder.coin.text = "${item.coin ?: "0"}心动币"
        holder.price.text = "¥${item.price ?: ""}"
        // Set on every bind so that a recycled row loses an old highlight.
        holder.itemView.isSelected = position == selectedIndex
        holder.itemView.setOnClickListener {
            val index = holder.bindingAdapterPosition
            // Taps on a row that is already being removed are dropped. The same check guards the
            // price button.
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            onItemClickListener?.onItemClick(it, index, item)
        }
        // The price view has its own click listener, so a tap on it goes to the price listener and
        // not to the row listener.
        holder.price.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            onPriceClickListener?.onPriceClick(it, index, item)
        }
    }
}
