/*
 * Shows parent tags as a single-choice list whose highlighted row is the one at selectedPosition,
 * with -1 meaning none. A click stores the new index, has RecyclerView rebind the previous and new
 * rows so that only one appears selected, and then passes that row's data to the listener. setData
 * neither notifies the adapter nor clears selectedPosition, so the caller handles both.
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
import com.prisavik.studio.data.model.remote.square.PlazaTagParentData

class SquareRightLabelTreeAdapter(val mContext: Context) :
    RecyclerView.Adapter<SquareRightLabelTreeAdapter.MyHolder>() {

    private var mOnItemClickListener: OnItemClickListener? = null
    var dataBean: List<PlazaTagParentData> = emptyList()
    private var selectedPosition: Int = -1  // 初始无选中

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    fun setData(dataBean: List<PlazaTagParentData>) {
        this.dataBean = dataBean
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, dataBean: PlazaTagParentData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_square_right_label_tree, parent, false)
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
