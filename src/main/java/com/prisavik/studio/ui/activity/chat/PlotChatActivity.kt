/*
 * The story chat of a plot story (CreatePlotChatActivity, the square's stories): opened with the
 * String extra "roomId". It shows the story and its cast and history; each message the user
 * sends is answered by every character cast in the story in turn.
 */
package com.prisavik.studio.ui.activity.chat

import androidx.recyclerview.widget.LinearLayoutManager
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.data.model.remote.chat.MultiChatHistoryData
import com.prisavik.studio.data.model.remote.square.StoryChatHistoryData
import com.prisavik.studio.databinding.ActivityPlotChatBinding
import com.prisavik.studio.ui.adapter.chat.RoomMessageAdapter
import com.prisavik.studio.viewmodel.chat.PlotChatViewModel

class PlotChatActivity : BaseActivity<ActivityPlotChatBinding, PlotChatViewModel>() {

    private var roomId: String = ""
    /**
     * History entries are converted to MultiChatHistoryData so RoomMessageAdapter, also used by
     * the group chat, can show them.
     */
    private val messages = mutableListOf<MultiChatHistoryData>()
    private var adapter: RoomMessageAdapter? = null

    override fun getViewBinding() = ActivityPlotChatBinding.inflate(layoutInflater)

    override fun getViewModelClass() = PlotChatViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.storyChatRoomResult.observe(this) { room ->
            binding.title.text = room.storyName
            // 剧情简介后列出每个角色由谁扮演
            val cast = room.roleList.joinToString("、") { it.actorDisplayName.orEmpty() }
            binding.desc.text = "${room.description.orEmpty()}\n出演：$cast"
        }
        viewModel.storyChatHistoryResult.observe(this) { list ->
            binding.send.isEnabled = true
            // User messages typed before history arrived survive the reload and stay after the
            // history entries.
            val sent = messages.toList()
            messages.clear()
            messages.addAll(list.map { it.toMessage() })
            messages.addAll(sent)
            showMessages()
        }
        viewModel.storyChatSendResult.observe(this) {
            messages.addAll(it.replies)
            binding.send.isEnabled = true
            showMessages()
        }
        viewModel.apiException.observe(this) {
            binding.send.isEnabled = true
            // The unsent user message is dropped only when it is last. Every error here just
            // toasts, with no unlock dialog.
            if (messages.lastOrNull()?.role == "user") messages.removeAt(messages.size - 1)
            showMessages()
            ToastUtil.showMessage(it.msg)
        }
    }

    /**
     * Copies the six shared fields by position, so their order must match MultiChatHistoryData's
     * constructor.
     */
    private fun StoryChatHistoryData.toMessage() =
        MultiChatHistoryData(id, role, roleId, roleName, avatar, content)

    override fun initData() {
        super.initData()
        roomId = intent.getStringExtra("roomId").orEmpty()
        adapter = RoomMessageAdapter(this)
        binding.recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = adapter
        viewModel.storyChatRoom(roomId)
        // 历史到达前不能发送，免得新消息被历史覆盖
        binding.send.isEnabled = false
        // Requests 50 entries, and the history observer turns sending back on.
        viewModel.storyChatHistory(roomId, 50)
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.send.setOnClickListener {
            val content = binding.sendEt.text.toString().trim()
            if (content.isEmpty()) return@setOnClickListener
            // Shown at once, and removed by the error observer if the send fails.
            messages.add(MultiChatHistoryData(role = "user", content = content))
            binding.sendEt.text.clear()
            binding.send.isEnabled = false
            showMessages()
            viewModel.storyChatSend(roomId, content, null)
        }
    }

    private fun showMessages() {
        // The whole list is redrawn on each change, then scrolled to the newest message.
        adapter?.setData(messages)
        adapter?.notifyDataSetChanged()
        if (messages.isNotEmpty()) binding.recyclerView.scrollToPosition(messages.size - 1)
    }
}
