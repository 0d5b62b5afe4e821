/*
 * Renders category tabs from a list of strings, with one tab marked as selected. Tapping a tab
 * moves selectedPosition and rebinds all items so the highlight and font follow it. It then passes
 * the view, position and label to the registered listener. updateData swaps the list reference
 * without notifying, so the caller must refresh the adapter.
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

//分类
class SquareClassTabAdapter(val mContext: Context) :
    RecyclerView.Adapter<SquareClassTabAdapter.MyHolder>() {

    /**
     * Starts at 0, so the first tab is selected by default. updateData leaves it unchanged.
     */
    var selectedPosition = 0
    var data: List<String> = mutableListOf()

    fun updateData(data: List<String>) {
        this.data = data
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, text: String?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_square_class_tab, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.name.text = data[position]

        //选中状态
        holder.itemView.isSelected = (position == selectedPosition)
        // The font style uses the same test as isSelected, so the text and the selected state
        // change together.
        FontManager.applyFont(holder.name, if (position == selectedPosition) 2 else 0)

        holder.itemView.setOnClickListener {

            // Tapping the tab that is already selected skips the full rebind but still notifies
            // the listener.
            if (selectedPosition != position) {

                selectedPosition = position

                notifyDataSetChanged()
            }

            mOnItemClickListener?.onItemClick(it, position,data[position])
        }
    }

    override fun getItemCount(): Int = data.size

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var name: TextView = itemView.findViewById(R.id.name)
    }

}
