package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import com.prisavik.studio.R
import com.prisavik.studio.databinding.DialogRoleMoreBinding

/**
 * 角色中心的更多菜单：分享、举报、反馈；自建角色另有编辑、清除记忆、删除。
 * 点选一项先关闭弹窗再回调；取消或点空白处回调 close。
 */
class RoleMoreDialog(
    context: Context,
    private val isCustomRole: Boolean
) : Dialog(context, R.style.FullScreenDialog) {

    private var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) {
        tipListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogRoleMoreBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // 编辑、清除记忆、删除只对自建角色开放
        val customVisibility = if (isCustomRole) View.VISIBLE else View.GONE
        binding.edit.visibility = customVisibility
        binding.clearMemory.visibility = customVisibility
        binding.delete.visibility = customVisibility

        binding.share.setOnClickListener { dismiss(); tipListener?.share() }
        binding.report.setOnClickListener { dismiss(); tipListener?.report() }
        binding.feedback.setOnClickListener { dismiss(); tipListener?.feedback() }
        binding.edit.setOnClickListener { dismiss(); tipListener?.edit() }
        binding.clearMemory.setOnClickListener { dismiss(); tipListener?.clearMemory() }
        binding.delete.setOnClickListener { dismiss(); tipListener?.delete() }
        binding.close.setOnClickListener { dismiss(); tipListener?.close() }
        binding.root.setOnClickListener { dismiss(); tipListener?.close() }
    }

    interface TipListener {
        fun share()
        fun report()
        fun feedback()
        fun delete()
        fun edit()
        fun clearMemory()
        fun close()
    }
}
