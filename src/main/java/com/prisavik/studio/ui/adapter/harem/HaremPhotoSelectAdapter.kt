/*
 * Lets the user pick up to max roles for a group photo and numbers the chosen roles by the order
 * they were picked. The selection is kept as role ids so it survives list reloads. setData drops
 * ids that are no longer present, setSelectedIds restores a saved choice, and a tap toggles a
 * role. After each change all rows are redrawn and onCount receives the new count; a tap past the
 * limit calls onOver and changes nothing.
 */
package com.prisavik.studio.ui.adapter.harem

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.harem.PhotoTogetherRoleData
import com.prisavik.studio.databinding.ItemHaremPhotoRoleBinding

/**
 * 合影选人：最多选 max 位，选中数变化回调 onCount，超出上限回调 onOver
 */
class HaremPhotoSelectAdapter(
    private val max: Int,
    private val onCount: (Int) -> Unit,
    private val onOver: () -> Unit
) : RecyclerView.Adapter<HaremPhotoSelectAdapter.ViewHolder>() {

    private val roles = mutableListOf<PhotoTogetherRoleData>()
    /** 按选中先后排列的角色 id */
    private val selectedIds = mutableListOf<Int>()

    fun setData(list: List<PhotoTogetherRoleData>) {
        roles.clear()
        roles.addAll(list)
        // Selections of roles that are gone are dropped
        selectedIds.retainAll { id -> roles.any { it.aiRoleId == id } }
        notifyDataSetChanged()
        onCount(selectedIds.size)
    }

    /** 恢复选中；只认列表里有的角色，最多 max 位 */
    fun setSelectedIds(ids: List<Int>) {
        selectedIds.clear()
        // Example: with max 2 and no role 9 in the list, ids [5, 9, 5, 3] become [5, 5, 3] after
        // the filter, then [5, 3] after distinct, and stay [5, 3] after take.
        ids.filter { id -> roles.any { it.aiRoleId == id } }.distinct().take(max).forEach { selectedIds += it }
        notifyDataSetChanged()
        onCount(selectedIds.size)
    }

    /**
     * Returned in pick order, skipping any id without a matching role.
     */
    fun getSelectedRoles(): List<PhotoTogetherRoleData> =
        selectedIds.mapNotNull { id -> roles.firstOrNull { it.aiRoleId == id } }

    class ViewHolder(val binding: ItemHaremPhotoRoleBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemHaremPhotoRoleBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = roles.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val role = roles[position]
        holder.binding.tvName.text = role.name ?: ""
        GlideUtil.loadImage(holder.itemView.context, role.imageUrl, holder.binding.ivAvatar)
        // order is this role's index in selectedIds, so the badge shows 1 for the first pick and 2
        // for the second; -1 hides the badge.
        val order = selectedIds.indexOf(role.aiRoleId)
        holder.binding.tvCheck.visibility = if (order >= 0) View.VISIBLE else View.GONE
        holder.binding.tvCheck.text = if (order >= 0) "${order + 1}" else ""
        holder.itemView.setOnClickListener {
            // Uses the order computed at the last bind; every branch that changes the selection
            // ends in notifyDataSetChanged, which refreshes it.
            if (order >= 0) {
                // Removing an id renumbers the later picks; for example, dropping the first of
                // three picks turns 2 and 3 into 1 and 2.
                selectedIds.remove(role.aiRoleId)
            } else if (selectedIds.size >= max) {
                onOver()
                return@setOnClickListener
            } else {
                selectedIds += role.aiRoleId
            }
            notifyDataSetChanged()
            onCount(selectedIds.size)
        }
    }
}
