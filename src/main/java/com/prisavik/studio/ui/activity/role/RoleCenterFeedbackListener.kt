/*
 * Passes FeedbackDialog's three strings to the activity's viewModel. Closing the dialog triggers
 * nothing.
 */
package com.prisavik.studio.ui.activity.role

import com.prisavik.studio.ui.dialog.FeedbackDialog

/**
 * AI 反馈弹框回调
 * 提交反馈信息
 */
class RoleCenterFeedbackListener(
    private val activity: RoleCenterActivity
) : FeedbackDialog.TipListener {
    override fun sure(peopleStr: String, sceneStr: String, halloffameStr: String) {
        // The arguments keep the dialog's order: peopleStr, sceneStr, halloffameStr.
        activity.viewModel.submitUserFeedback(peopleStr.toString(),sceneStr.toString(),halloffameStr.toString())
    }

    override fun close() {
    }
}
