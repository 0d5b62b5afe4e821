/*
 * Lists tag options as single-choice rows, where selectedPosition marks the highlighted row. A
 * click moves the selection, rebinds the old and new rows so their selected state follows, and
 * then reports the tag to the listener. setData replaces the list without notifying the adapter
 * and leaves selectedPosition unchanged, so the caller refreshes the view and resets the index
 * when needed.
 */
package com.prisavik.studio.ui.adapter.square

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.data.model.remote.square.PlazaTagOptionsData

class SquareRightLabelAdapter(val mContext: Context) :
    RecyclerView.Adapter<SquareRightLabelAdapter.MyHolder>() {

    private var mOnItemClickListener: OnItemClickListener? = null
    var dataBean: List<PlazaTagOptionsData> = emptyList()
    private var selectedPosition: Int = -1  // 初始无选中

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    fun setData(dataBean: List<PlazaTagOptionsData>) {
        this.dataBean = dataBean
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: PlazaTagOptionsData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_square_right_label, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        holder.name.text = item.tagName

        // 高亮选中项
        holder.name.isSelected = (position == selectedPosition)
        FontManager.applyFont(holder.name)
        // 点击事件
        holder.itemView.setOnClickListener {
            // Clicking the row that is already selected keeps it selected: previousPos equals
            // position, so the same row is refreshed twice and the selection never returns to -1.
            val previousPos = selectedPosition
            selectedPosition = position

            // 通知之前和当前元素刷新样式
            if (previousPos != -1) {
                notifyItemChanged(previousPos)
            }
            notifyItemChanged(selectedPosition)

            // 回调外部监听器
            mOnItemClickListener?.onItemClick(it, position, item)
        }
    }

    override fun getItemCount(): Int = dataBean.size

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.name)
    }

    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
