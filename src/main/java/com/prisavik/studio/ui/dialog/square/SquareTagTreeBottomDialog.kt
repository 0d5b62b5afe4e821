package com.prisavik.studio.ui.dialog.square

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseDialog
import com.prisavik.studio.data.model.remote.square.PlazaTagParentData
import com.prisavik.studio.databinding.DialogSquareTagTreeBinding

/**
 * 广场标签筛选（底部弹出）：上方单选一级标签，下方多选其二级标签；清空与确定交给调用方
 */
class SquareTagTreeBottomDialog(
    context: Context,
    private val parents: List<PlazaTagParentData>,
    selectedParentId: Int,
    selectedChildIds: List<Int>
) : BaseDialog<DialogSquareTagTreeBinding>(context, R.style.FullScreenDialog) {

    /** 当前一级标签：未选过时取第一个 */
    private var current: PlazaTagParentData? = parents.firstOrNull { it.id == selectedParentId } ?: parents.firstOrNull()
    private val checked = selectedChildIds.toMutableSet()
    private var onClearClick: (() -> Unit)? = null
    private var onConfirmClick: ((PlazaTagParentData?, List<Int>) -> Unit)? = null

    override fun getViewBinding(inflater: LayoutInflater) = DialogSquareTagTreeBinding.inflate(inflater)

    fun setOnClearClick(listener: () -> Unit) {
        onClearClick = listener
    }

    fun setOnConfirmClick(listener: (PlazaTagParentData?, List<Int>) -> Unit) {
        onConfirmClick = listener
    }

    override fun initData() {
        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
        showParents()
        showChildren()
    }

    override fun initClick() {
        binding.tvClear.setOnClickListener {
            onClearClick?.invoke()
            dismiss()
        }
        binding.tvConfirm.setOnClickListener {
            val ids = current?.children.orEmpty().map { it.id }.filter { it in checked }
            onConfirmClick?.invoke(current, ids)
            dismiss()
        }
    }

    private fun showParents() {
        binding.parentList.removeAllViews()
        parents.forEach { item ->
            val tv = TextView(context).apply {
                text = item.tagName
                setPadding(24, 16, 24, 16)
                setTextColor(context.getColorStateList(R.color.main_tab_text))
                isSelected = item.id == current?.id
                setOnClickListener {
                    // 换一级标签时清掉其他一级下的勾选
                    if (current?.id != item.id) checked.clear()
                    current = item
                    showParents()
                    showChildren()
                }
            }
            binding.parentList.addView(tv)
        }
    }

    private fun showChildren() {
        binding.childList.removeAllViews()
        current?.children.orEmpty().forEach { child ->
            val box = CheckBox(context).apply {
                text = child.tagName
                setTextColor(0xFFFFFFFF.toInt())
                isChecked = child.id in checked
                setOnCheckedChangeListener { _, on -> if (on) checked += child.id else checked -= child.id }
            }
            binding.childList.addView(box)
        }
    }
}
