/*
 * Shows a centered confirmation dialog that asks the user whether to leave or keep going,
 * optionally with a discount label. The window width is set on every start, from the system screen
 * width less a margin on each side and capped at a fixed maximum. Each of the three buttons
 * dismisses first and then runs the callback it maps to.
 */
package com.prisavik.studio.ui.dialog

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseDialog
import com.prisavik.studio.common.extensions.dpToPx
import com.prisavik.studio.databinding.DialogConfirmLeaveBinding

class ConfirmLeaveDialog(
    context: Context,
    private val discountLabel: String? = null,
    private val onLeave: () -> Unit,
    private val onContinue: () -> Unit
) : BaseDialog<DialogConfirmLeaveBinding>(context, R.style.JointTargetUserDialog) {

    /**
     * Both sizes are in dp and are converted through dpToPx before they reach the window layout.
     */
    companion object {
        private const val DIALOG_MARGIN_DP = 40
        private const val MAX_WIDTH_DP = 400
    }

    override fun getViewBinding(inflater: LayoutInflater) = DialogConfirmLeaveBinding.inflate(inflater)

    /**
     * The width is set here because a size set on the window before it is shown may not stick.
     */
    override fun onStart() {
        super.onStart()
        applyWindowSize()
    }

    /**
     * With a screen width of 1080 px, where dpToPx gives 120 for the margin and 1200 for the cap,
     * the width is 1080 - 240 = 840, which is below 1200, so 840 is used. Resources.getSystem()
     * reads the whole display, not the window the dialog runs in.
     */
    private fun applyWindowSize() {
        setupCenterWindow()
        val maxWidth = (Resources.getSystem().displayMetrics.widthPixels - (DIALOG_MARGIN_DP.dpToPx() * 2))
            .coerceAtMost(MAX_WIDTH_DP.dpToPx())
        window?.setLayout(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun initData() {
        super.initData()
        // Only the buttons close the dialog, so one of the two callbacks always runs.
        setCanceledOnTouchOutside(false)

        // Both null and "" hide the label entirely (GONE), so it takes no layout space.
        if (discountLabel.isNullOrEmpty()) {
            binding.tvDiscountLabel.visibility = View.GONE
        } else {
            binding.tvDiscountLabel.visibility = View.VISIBLE
            binding.tvDiscountLabel.text = discountLabel
        }

        // The close button counts as leaving, not as continuing.
        binding.btnClose.setOnClickListener {
            dismiss()
            onLeave.invoke()
        }

        binding.btnLeave.setOnClickListener {
            dismiss()
            onLeave.invoke()
        }

        binding.btnContinue.setOnClickListener {
            dismiss()
            onContinue.invoke()
        }
    }
}
