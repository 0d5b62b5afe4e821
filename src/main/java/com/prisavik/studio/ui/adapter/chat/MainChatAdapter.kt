/*
 * Renders one-to-one chat messages. Every row inflates the same layout, which holds a system card,
 * a details card, a user row and an AI row, and the message role decides which one is shown.
 * Bubble skins set through setChatBubbleStyle apply to every user or AI row. The page receives row
 * taps, voice and picture taps, the rename link and play-tip taps through one listener. setData
 * does not notify, but setChatBubbleStyle redraws the whole list.
 */
package com.prisavik.studio.ui.adapter.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.databinding.ItemMainChatBinding

/**
 * 单人聊天消息列表：欢迎语、角色详情、用户消息（含转账）、AI 回复（语音、配图、玩法提示）
 *
 * @param type 1 为单人聊天页
 */
class MainChatAdapter(private val context: Context, private val type: Int) :
    RecyclerView.Adapter<MainChatAdapter.ViewHolder>() {

    /** AI 回复下方的玩法提示，按回复顺序轮流出现 */
    enum class PlayTipType(val text: String) {
        /**
         * The enum order is the rotation order tipFor uses, so reordering or adding entries
         * changes which tip each reply gets.
         */
        CHANGE_MODEL("换个对话模式试试 >"),
        INTIMACY("看视频涨亲密度 >"),
        RANKING("看看亲密度排行榜 >"),
        PHOTO("和TA拍张合照 >"),
        VIP("开通会员解锁更多玩法 >"),
        HAREM("把TA加入后宫 >"),
        PRIVATE_ALBUM("偷看TA的私密相册 >"),
        INTIMATE_SCENE("去亲密场景看看 >"),
        PUNISHMENT_GAME("来玩惩罚游戏吧 >"),
        OUTFIT_CHANGE("给TA换身衣服 >"),
        MOMENTS("看看TA的朋友圈 >"),
        LOVE_RECORD("生成你们的恋爱记录 >")
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, dataBean: MessageListRequest?)
        fun onChatPictureClick(position: Int, dataBean: MessageListRequest?)
        /**
         * This method has an empty default body, so a listener overrides it only if it handles the
         * rename link.
         */
        fun onClickChangeName() {}
        fun onPlayVoiceClick(position: Int, dataBean: MessageListRequest?)
        fun onPlayTipClick(type: PlayTipType, dataBean: MessageListRequest?)
    }

    private var dataBean: List<MessageListRequest> = emptyList()
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Images loaded into the bubble views. A null or empty value clears the bubble image.
     */
    private var aiBubbleStyle: String? = null
    private var userBubbleStyle: String? = null

    fun setData(list: List<MessageListRequest>) {
        dataBean = list
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    /** 气泡装扮图，null 为默认气泡 */
    fun setChatBubbleStyle(aiStyle: String?, userStyle: String?) {
        aiBubbleStyle = aiStyle
        userBubbleStyle = userStyle
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemMainChatBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = dataBean.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = dataBean[position]
        val b = holder.binding
        // All four sections are hidden first because holders are reused; each branch then shows
        // only its own section.
        b.systemCard.visibility = View.GONE
        b.detailsCard.visibility = View.GONE
        b.userRow.visibility = View.GONE
        b.aiRow.visibility = View.GONE
        // A message counts as a transfer if any one of the three signals is present. For example,
        // messageType 1 with transferAmount 10.0 is still a transfer.
        val isTransfer = data.contentType == 2 || data.messageType == 3 || (data.transferAmount ?: 0.0) > 0.0
        when (data.role) {
            "system" -> {
                b.systemCard.visibility = View.VISIBLE
                b.tvSystem.text = data.content
                b.tvChangeName.setOnClickListener { onItemClickListener?.onClickChangeName() }
            }
            "details" -> {
                // A details row with empty content shows nothing.
                b.detailsCard.visibility = if (data.content.isNullOrEmpty()) View.GONE else View.VISIBLE
                b.tvDetails.text = data.content
            }
            "user" -> {
                b.userRow.visibility = View.VISIBLE
                b.tvUser.text = if (isTransfer) transferText(data) else data.content
                bubble(userBubbleStyle, b.ivUserBubble)
            }
            else -> {
                b.aiRow.visibility = View.VISIBLE
                // AI rows switch to transfer text only for messageType 3, unlike user rows, which
                // also check contentType and the amount.
                b.tvAi.text = if (data.messageType == 3) transferText(data) else data.content
                bubble(aiBubbleStyle, b.ivAiBubble)
                val hasImage = !data.imageUrl.isNullOrEmpty()
                b.ivPicture.visibility = if (hasImage) View.VISIBLE else View.GONE
                if (hasImage) GlideUtil.loadImage(context, data.imageUrl, b.ivPicture)
                // A non-empty msgId enables voice playback. It also shows the button that requests
                // a picture, but only when no image is attached yet.
                val hasRecord = !data.msgId.isNullOrEmpty()
                b.btnVoice.visibility = if (hasRecord) View.VISIBLE else View.GONE
                b.btnPicture.visibility = if (hasRecord && !hasImage) View.VISIBLE else View.GONE
                b.btnVoice.setOnClickListener { onItemClickListener?.onPlayVoiceClick(holder.bindingAdapterPosition, data) }
                b.btnPicture.setOnClickListener { onItemClickListener?.onChatPictureClick(holder.bindingAdapterPosition, data) }
                b.ivPicture.setOnClickListener { onItemClickListener?.onChatPictureClick(holder.bindingAdapterPosition, data) }
                // 只在最后一条 AI 回复下给出玩法提示
                val tip = if (type == 1 && hasRecord && position == dataBean.lastIndex) tipFor(data) else null
                b.tvTip.visibility = if (tip == null) View.GONE else View.VISIBLE
                if (tip != null) {
                    b.tvTip.text = tip.text
                    b.tvTip.setOnClickListener { onItemClickListener?.onPlayTipClick(tip, data) }
                }
            }
        }
        // The row click is set for every role and passes the message captured at bind time.
        b.root.setOnClickListener { onItemClickListener?.onItemClick(it, holder.bindingAdapterPosition, data) }
    }

    /** 第 n 条 AI 回复对应第 n 个提示 */
    private fun tipFor(data: MessageListRequest): PlayTipType {
        // Counts every other row whose role is "assistant" and whose msgId is non-empty, skipping
        // this message by identity. The count wraps around the twelve tips; for example, 14 such
        // rows give 14 % 12 = 2, which is RANKING.
        val index = dataBean.count { it.role == "assistant" && !it.msgId.isNullOrEmpty() && it !== data }
        return PlayTipType.values()[index % PlayTipType.values().size]
    }

    /**
     * Formats the amount with two decimals and appends a non-blank remark on a new line. For
     * example, 5.2 with remark "gift" gives "转账 ¥5.20\ngift", and a null amount gives "转账 ¥0.00".
     */
    private fun transferText(data: MessageListRequest): String =
        "转账 ¥" + String.format("%.2f", data.transferAmount ?: 0.0) +
            (data.transferRemark?.takeIf { it.isNotBlank() }?.let { "\n$it" } ?: "")

    private fun bubble(url: String?, view: android.widget.ImageView) {
        // Clearing the drawable stops a reused row from keeping another message's bubble skin.
        if (url.isNullOrEmpty()) {
            view.setImageDrawable(null)
        } else {
            GlideUtil.loadImage(context, url, view)
        }
    }

    class ViewHolder(val binding: ItemMainChatBinding) : RecyclerView.ViewHolder(binding.root)
}
