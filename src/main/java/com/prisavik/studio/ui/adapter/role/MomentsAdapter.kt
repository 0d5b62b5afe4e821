/*
 * Renders a feed of moments, each with an author, text, one image, likes and a comment list, and
 * forwards every tap to an OnMomentClickListener. The caller changes items through
 * markImageUnlocked, updateItemLike and expandComments. Each of these edits the stored Moments
 * object or the adapter state, then rebinds just that row. The author name and avatar fall back to
 * adapter-wide values from setAiName and setAvatarUrl when an item has none. Comment folding is
 * tracked by position in expanded. setData resets it, and addData leaves it intact because
 * appending does not shift existing positions.
 */
package com.prisavik.studio.ui.adapter.role

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.role.MomentComment
import com.prisavik.studio.data.model.remote.role.Moments
import com.prisavik.studio.databinding.ItemMomentBinding

/**
 * 朋友圈动态列表：头像、内容、图片（模糊图盖一层解锁）、点赞、评论（默认显示 3 条，可展开）
 */
class MomentsAdapter(private val context: Context) : RecyclerView.Adapter<MomentsAdapter.ViewHolder>() {

    companion object {
        private const val FOLDED_COMMENTS = 3
    }

    interface OnMomentClickListener {
        /**
         * Has an empty default body, so implementers may leave avatar taps unhandled.
         */
        fun onAvatarClick(view: View?, position: Int, data: Moments?) {}
        fun onItemClick(view: View?, position: Int, data: Moments)
        fun onLikeAreaClick(view: View?, position: Int, data: Moments)
        fun onUnlockClick(view: View?, position: Int, data: Moments)
        fun onImageUnlockClick(view: View?, position: Int, data: Moments, imageIndex: Int)
        fun onImageClick(view: View?, position: Int, url: String)
        fun onInviteClick(view: View?, position: Int, data: Moments)
        fun onEditClick(view: View?, position: Int, data: Moments)
        fun onCommentBtnClick(view: View?, position: Int, data: Moments)
        fun onLikeClick(view: View?, position: Int, data: Moments)
        fun onCommentClick(view: View?, position: Int, data: Moments, comment: MomentComment)
        fun onMoreCommentClick(view: View?, position: Int, data: Moments)
    }

    private val dataList = mutableListOf<Moments>()
    /**
     * Positions whose full comment list is shown; rows not in this set show at most
     * FOLDED_COMMENTS comments.
     */
    private val expanded = mutableSetOf<Int>()
    private var aiName = ""
    private var avatarUrl = ""
    private var listener: OnMomentClickListener? = null

    class ViewHolder(val binding: ItemMomentBinding) : RecyclerView.ViewHolder(binding.root)

    fun setAiName(name: String) {
        aiName = name
    }

    fun setAvatarUrl(url: String) {
        avatarUrl = url
    }

    fun setOnMomentClickListener(listener: OnMomentClickListener) {
        this.listener = listener
    }

    fun setData(list: List<Moments>) {
        dataList.clear()
        dataList.addAll(list)
        expanded.clear()
        notifyDataSetChanged()
    }

    fun addData(list: List<Moments>) {
        val start = dataList.size
        dataList.addAll(list)
        // Only the appended range is announced, so rows that are already bound stay as they are.
        notifyItemRangeInserted(start, list.size)
    }

    /** 只有一张图，imageIndex 目前总是 0 */
    fun markImageUnlocked(position: Int, imageIndex: Int) {
        // Out-of-range positions are ignored. Once lock is "0", the rebind hides the overlay and
        // an image tap goes to onImageClick.
        val item = dataList.getOrNull(position) ?: return
        item.lock = "0"
        notifyItemChanged(position)
    }

    fun updateItemLike(position: Int, liked: Boolean, nickname: String) {
        val item = dataList.getOrNull(position) ?: return
        // Returning when the state already matches keeps a repeated call from counting the same
        // like twice.
        if (item.liked == liked) return
        item.liked = liked
        // Clamped at zero: unliking an item whose count is 0 gives -1, which is stored as 0.
        item.likeCount = (item.likeCount + if (liked) 1 else -1).coerceAtLeast(0)
        item.likeNicknames = if (liked) item.likeNicknames + nickname else item.likeNicknames - nickname
        notifyItemChanged(position)
    }

    fun expandComments(position: Int) {
        // add returns false for a position that is already expanded, so no needless rebind
        // happens.
        if (expanded.add(position)) notifyItemChanged(position)
    }

    override fun getItemCount(): Int = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemMomentBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val b = holder.binding
        val item = dataList[position]
        b.name.text = item.aiName ?: aiName
        GlideUtil.loadCircleImage(context, item.avatar ?: avatarUrl, b.avatar)
        b.content.text = item.content.orEmpty()
        b.content.visibility = if (item.content.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Blurred text keeps its place in the layout but is drawn at 30% opacity.
        b.content.alpha = if (item.contentBlurred) 0.3f else 1f
        b.time.text = item.publishTime

        val url = item.imageUrls
        if (url.isNullOrBlank()) {
            b.imageLayout.visibility = View.GONE
        } else {
            b.imageLayout.visibility = View.VISIBLE
            GlideUtil.loadImage(context, url, b.image)
            // The lock overlay shows only for lock "1"; any other value, null included, hides it.
            b.imageLock.visibility = if (item.lock == "1") View.VISIBLE else View.GONE
        }
        // The invite button shows only when the item is not yet invited and carries an aiId.
        b.invite.visibility = if (item.invited || item.aiId == null) View.GONE else View.VISIBLE
        b.like.text = if (item.liked) "已赞 ${item.likeCount}" else "赞 ${item.likeCount}"
        b.likeNames.text = item.likeNicknames.joinToString("，")
        b.likeNames.visibility = if (item.likeNicknames.isEmpty()) View.GONE else View.VISIBLE

        // Comment views are built fresh on each bind; clearing first stops a recycled holder from
        // keeping another row's comments.
        b.comments.removeAllViews()
        val shown = if (position in expanded) item.comments else item.comments.take(FOLDED_COMMENTS)
        shown.forEach { comment ->
            val tv = TextView(context)
            tv.setTextColor(0xFFFFFFFF.toInt())
            val who = comment.nickname.orEmpty()
            tv.text = if (comment.replyToName != null) "$who 回复 ${comment.replyToName}：${comment.content.orEmpty()}"
            else "$who：${comment.content.orEmpty()}"
            tv.setOnClickListener { v -> listener?.onCommentClick(v, holder.bindingAdapterPosition, item, comment) }
            b.comments.addView(tv)
        }
        // For 5 comments, a folded row shows the first 3 plus the more button. Once expanded, it
        // shows all 5 and the button hides because shown.size equals the total.
        b.moreComment.visibility = if (shown.size < item.comments.size) View.VISIBLE else View.GONE

        b.avatar.setOnClickListener { listener?.onAvatarClick(it, holder.bindingAdapterPosition, item) }
        b.root.setOnClickListener { listener?.onItemClick(it, holder.bindingAdapterPosition, item) }
        b.likeNames.setOnClickListener { listener?.onLikeAreaClick(it, holder.bindingAdapterPosition, item) }
        b.image.setOnClickListener {
            if (item.lock == "1") listener?.onImageUnlockClick(it, holder.bindingAdapterPosition, item, 0)
            else url?.let { u -> listener?.onImageClick(it, holder.bindingAdapterPosition, u) }
        }
        b.imageLock.setOnClickListener { listener?.onUnlockClick(it, holder.bindingAdapterPosition, item) }
        b.invite.setOnClickListener { listener?.onInviteClick(it, holder.bindingAdapterPosition, item) }
        b.like.setOnClickListener { listener?.onLikeClick(it, holder.bindingAdapterPosition, item) }
        b.comment.setOnClickListener { listener?.onCommentBtnClick(it, holder.bindingAdapterPosition, item) }
        b.moreComment.setOnClickListener { listener?.onMoreCommentClick(it, holder.bindingAdapterPosition, item) }
    }
}
