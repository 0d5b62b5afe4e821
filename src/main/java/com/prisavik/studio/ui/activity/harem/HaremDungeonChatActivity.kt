/*
 * The dungeon's story chat: the room HaremDungeonActivity entered (extra roomId), its story name,
 * the history and a send box. Each sent line comes back with the roles' replies, which are
 * appended to the transcript.
 */
package com.prisavik.studio.ui.activity.harem

import android.view.View
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.databinding.ActivityHaremDungeonChatBinding
import com.prisavik.studio.viewmodel.harem.HaremViewModel

/**
 * 限时副本剧情聊天页
 */
class HaremDungeonChatActivity : BaseActivity<ActivityHaremDungeonChatBinding, HaremViewModel>() {

    private var roomId = ""
    /**
     * The transcript as plain text lines, joined with newlines into tvMessages on every addLine.
     */
    private val lines = mutableListOf<String>()

    override fun getViewBinding() = ActivityHaremDungeonChatBinding.inflate(layoutInflater)

    override fun getViewModelClass() = HaremViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.storyChatRoomResult.observe(this) { room ->
            binding.tvTitle.text = room.storyName ?: ""
            // The story description is added only as the very first line, when nothing has been
            // added yet.
            if (lines.isEmpty() && !room.description.isNullOrBlank()) addLine(room.description)
        }
        viewModel.storyChatHistoryResult.observe(this) { history ->
            history.forEach { addLine(line(it.roleName, it.role, it.content)) }
        }
        viewModel.storyChatSendResult.observe(this) { data ->
            binding.tvSend.isEnabled = true
            data.replies.forEach { addLine(line(it.roleName, it.role, it.content)) }
        }
        // A failure turns the send button back on, and the user's line stays in the transcript.
        viewModel.storyChatSendError.observe(this) {
            binding.tvSend.isEnabled = true
            ToastUtil.showMessage(it)
        }
    }

    override fun initData() {
        super.initData()
        roomId = intent.getStringExtra("roomId").orEmpty()
        viewModel.storyChatRoom(roomId)
        viewModel.storyChatHistory(roomId)
    }

    override fun initClick() {
        super.initClick()
        binding.ivBack.setOnClickListener { finish() }
        binding.tvSend.setOnClickListener {
            val text = binding.etInput.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            binding.etInput.setText("")
            binding.tvSend.isEnabled = false
            // The line is shown before the request, already prefixed with "我：".
            addLine("我：$text")
            viewModel.storyChatSend(roomId, text)
        }
    }

    /** 用户的话标“我”，旁白不带名字 */
    private fun line(roleName: String?, role: String?, content: String?): String = when {
        // A role of "USER" in any case counts as the user. For roleName "A" with null content the
        // result is "A：", since null content becomes empty.
        role.equals("user", ignoreCase = true) -> "我：${content.orEmpty()}"
        roleName.isNullOrBlank() -> content.orEmpty()
        else -> "$roleName：${content.orEmpty()}"
    }

    private fun addLine(text: String) {
        lines += text
        binding.tvMessages.text = lines.joinToString("\n")
        // The scroll is posted so it runs after the new text is laid out.
        binding.svMessages.post { binding.svMessages.fullScroll(View.FOCUS_DOWN) }
    }
}
