/*
 * The group chat of a scene the user created (CreateSceneActivity, the square's "my scene"):
 * opened with the String extra "roomId". It shows the room's scene and history, and each message
 * the user sends is answered by every character of the room in turn.
 */
package com.prisavik.studio.ui.activity.chat

import androidx.recyclerview.widget.LinearLayoutManager
import com.prisavik.studio.App
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.chat.MultiChatHistoryData
import com.prisavik.studio.databinding.ActivityGroupChatBinding
import com.prisavik.studio.ui.adapter.chat.RoomMessageAdapter
import com.prisavik.studio.viewmodel.chat.GroupChatViewModel

class GroupChatActivity : BaseActivity<ActivityGroupChatBinding, GroupChatViewModel>() {

    private var roomId: String = ""
    private val messages = mutableListOf<MultiChatHistoryData>()
    private var adapter: RoomMessageAdapter? = null
    val adsViewModel by lazy { App.adsViewModel }

    override fun getViewBinding() = ActivityGroupChatBinding.inflate(layoutInflater)

    override fun getViewModelClass() = GroupChatViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.multiChatRoomResult.observe(this) {
            binding.title.text = it.sceneName
            binding.desc.text = it.sceneDescription
        }
        viewModel.multiChatHistoryResult.observe(this) {
            binding.send.isEnabled = true
            messages.clear()
            messages.addAll(it)
            showMessages()
        }
        // 每个角色依次回复
        viewModel.multiChatSendResult.observe(this) {
            messages.addAll(it.replies)
            binding.send.isEnabled = true
            showMessages()
        }
        viewModel.apiException.observe(this) {
            binding.send.isEnabled = true
            // 发送失败：去掉未送达的消息
            if (messages.lastOrNull()?.role == "user") messages.removeAt(messages.size - 1)
            showMessages()
            ToastUtil.showMessage(it.msg)
        }
    }

    override fun initData() {
        super.initData()
        roomId = intent.getStringExtra("roomId").orEmpty()
        adapter = RoomMessageAdapter(this)
        binding.recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = adapter
        viewModel.multiChatRoom(roomId)
        // 历史到达前不能发送，免得新消息被历史覆盖
        binding.send.isEnabled = false
        viewModel.multiChatHistory(roomId, 50)
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.send.setOnClickListener {
            val content = binding.sendEt.text.toString().trim()
            if (content.isEmpty()) return@setOnClickListener
            messages.add(MultiChatHistoryData(role = "user", content = content))
            binding.sendEt.text.clear()
            binding.send.isEnabled = false
            showMessages()
            viewModel.multiChatSend(roomId, content, null)
        }
    }

    private fun showMessages() {
        adapter?.setData(messages)
        adapter?.notifyDataSetChanged()
        if (messages.isNotEmpty()) binding.recyclerView.scrollToPosition(messages.size - 1)
    }
}
