/*
 * Shows reward tiers for inviting users: the coins, the required invites, progress against the
 * current invite count, and a claim button. The button's label and enabled state come from status.
 * setData replaces the tiers and the count together and redraws everything. Taps on an enabled
 * claim button reach the listener with the row's current position.
 */
package com.prisavik.studio.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.databinding.ItemInviteRewardBinding

/** 邀请奖励档位：status 1 可领取，2 已领取，0 未达成 */
data class InviteRewardBean(
    val coin: Long,
    val invite: Int,
    val status: Int,
    val tierId: Long
)

/**
 * 邀请奖励档位列表，每档显示奖励、所需人数与进度
 */
class InviteRewardAdapter : RecyclerView.Adapter<InviteRewardAdapter.ViewHolder>() {

    interface OnRewardActionListener {
        fun onClaimClick(position: Int, bean: InviteRewardBean)
    }

    private val list = mutableListOf<InviteRewardBean>()
    /**
     * Shared by all rows and set only through setData, together with the tier list.
     */
    private var inviteCount = 0
    private var listener: OnRewardActionListener? = null

    fun setOnRewardActionListener(listener: OnRewardActionListener) {
        this.listener = listener
    }

    fun setData(data: List<InviteRewardBean>, inviteCount: Int) {
        // data may be the caller's own list, so it is copied before clearing
        val copy = data.toList()
        list.clear()
        list.addAll(copy)
        this.inviteCount = inviteCount
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemInviteRewardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list[position]
        holder.binding.coin.text = "${bean.coin}心动币"
        holder.binding.invite.text = "邀请${bean.invite}人"
        // Progress is capped at the tier goal: with 7 invites a 5-person tier shows "5/5", and
        // with 3 invites it shows "3/5".
        holder.binding.progress.text = "${minOf(inviteCount, bean.invite)}/${bean.invite}"
        // Any status other than 1 or 2, not only 0, shows the not-reached label.
        holder.binding.claim.text = when (bean.status) {
            1 -> "领取"
            2 -> "已领取"
            else -> "未达成"
        }
        // Only status 1 leaves the button clickable.
        holder.binding.claim.isEnabled = bean.status == 1
        holder.binding.claim.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            // The tier is read from the list at tap time, so it matches the position passed to the
            // listener even after the data changed.
            if (pos != RecyclerView.NO_POSITION) listener?.onClaimClick(pos, list[pos])
        }
    }

    class ViewHolder(val binding: ItemInviteRewardBinding) : RecyclerView.ViewHolder(binding.root)
}
