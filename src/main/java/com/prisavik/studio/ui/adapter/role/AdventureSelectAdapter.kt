/*
 * Shows a list of generic items in a layout chosen by the caller and lets the user toggle rows by
 * tapping them. Ids, names, icons and subtitles are read through the selector lambdas. Selection
 * lives in selectedIds, keyed by id rather than by position, so it survives setData and is read
 * back through getSelectedItems. A tap removes an id that is already selected, or adds one if the
 * limit check allows it, then rebinds that row so its check label updates.
 */
package com.prisavik.studio.ui.adapter.role

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.GlideUtil

/**
 * 历练组队的多选列表（AI 角色或好友），各字段经选择器取出；
 * 选满 maxSelect 后再选会回调 onSelectLimit，maxSelect 不大于 0 时不限
 */
class AdventureSelectAdapter<T>(
    private val context: Context,
    private val layoutRes: Int,
    private val idSelector: (T) -> String,
    private val iconSelector: (T) -> String?,
    private val nameSelector: (T) -> String?,
    private val subTitleSelector: ((T) -> String?)? = null
) : RecyclerView.Adapter<AdventureSelectAdapter.ViewHolder>() {

    private val list = mutableListOf<T>()
    /**
     * Ids here may include ones that are not in the current list, and setSelectedIds collapses
     * duplicates.
     */
    private val selectedIds = linkedSetOf<String>()
    private var maxSelect = 0
    private var onSelectLimit: ((Int) -> Unit)? = null

    fun setData(data: List<T>) {
        list.clear()
        list.addAll(data)
        notifyDataSetChanged()
    }

    fun setSelectedIds(ids: List<String>) {
        selectedIds.clear()
        selectedIds.addAll(ids)
        notifyDataSetChanged()
    }

    fun setMaxSelect(max: Int) {
        maxSelect = max
    }

    fun setOnSelectLimitListener(listener: (Int) -> Unit) {
        onSelectLimit = listener
    }

    /** 已选项，按列表顺序 */
    fun getSelectedItems(): List<T> = list.filter { idSelector(it) in selectedIds }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        val id = idSelector(item)
        holder.name.text = nameSelector(item).orEmpty()
        // subTitle is null when the layout has no such view; otherwise the view hides when the
        // subtitle text is null or empty.
        holder.subTitle?.let { sub ->
            val text = subTitleSelector?.invoke(item)
            sub.text = text.orEmpty()
            sub.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        GlideUtil.loadCircleImage(context, iconSelector(item), holder.avatar)
        holder.check.isSelected = id in selectedIds
        holder.check.text = if (id in selectedIds) "已选" else "选择"
        holder.itemView.setOnClickListener {
            when {
                id in selectedIds -> selectedIds.remove(id)
                // Only selected ids still present in list count toward the limit. With maxSelect 2
                // and selectedIds {a, b, c} where only a is listed, the count is 1, so the tapped
                // id is added.
                maxSelect > 0 && selectedIds.count { sel -> list.any { idSelector(it) == sel } } >= maxSelect -> {
                    onSelectLimit?.invoke(maxSelect)
                    return@setOnClickListener
                }
                else -> selectedIds.add(id)
            }
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.avatar)
        val name: TextView = view.findViewById(R.id.name)
        val subTitle: TextView? = view.findViewById(R.id.subTitle)
        val check: TextView = view.findViewById(R.id.check)
    }
}
