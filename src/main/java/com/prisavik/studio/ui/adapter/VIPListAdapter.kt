/*
 * 开通会员弹窗的会员档位列表：名称与已看/需看视频数，点中的一行高亮。
 */
package com.prisavik.studio.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.chat.GradesData

class VIPListAdapter(private val context: Context) : RecyclerView.Adapter<VIPListAdapter.ViewHolder>() {

    /**
     * Null input becomes an empty list. setData does not notify the adapter.
     */
    private var grades: List<GradesData> = emptyList()
    /**
     * -1 leaves no row highlighted until the first tap.
     */
    private var selected = -1
    private var listener: OnItemClickListener? = null

    fun setData(list: List<GradesData>?) {
        grades = list.orEmpty()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int = grades.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_vip_grade, parent, false))

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val grade = grades[position]
        // Falls back to memberType when name is null.
        holder.name.text = grade.name ?: grade.memberType
        // Shows used videos over required videos, such as "2/5".
        holder.count.text = "${grade.useVideoCount}/${grade.videoCount}"
        // Reset on every bind so that a recycled row does not keep an old highlight.
        holder.itemView.isSelected = position == selected
        holder.itemView.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            // The whole list is redrawn so the previously selected row loses its highlight before
            // the listener runs.
            selected = index
            notifyDataSetChanged()
            // The grade passed is the one captured at bind time.
            listener?.onItemClick(it, selected, grade)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val count: TextView = view.findViewById(R.id.count)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, data: GradesData?)
    }
}
