/*
 * Collects three wishes (a role, a scene and a famous person), sends them through
 * FeedbackViewModel and tracks the outcome with PageEventTrack. Tapping sure validates the fields,
 * builds pendingFeedbackContent, shows a loading dialog and starts the request. The observers hide
 * the dialog when loading ends, and they report success or failure. pendingFeedbackContent acts as
 * a one-shot guard: reportFeedbackSubmit clears it, so each submission is tracked once.
 */
package com.prisavik.studio.ui.activity

import android.text.TextUtils
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.LoadingState
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.databinding.ActivityFeedbackBinding
import com.prisavik.studio.manage.PageEventTrack
import com.prisavik.studio.manage.TrackPage
import com.prisavik.studio.viewmodel.FeedbackViewModel

class FeedbackActivity : BaseActivity<ActivityFeedbackBinding, FeedbackViewModel>() {

    /**
     * Holds the summary of the submission in flight; a blank value means there is nothing to
     * report.
     */
    private var pendingFeedbackContent: String = ""

    override fun getViewBinding() = ActivityFeedbackBinding.inflate(layoutInflater)

    override fun getViewModelClass() = FeedbackViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.loadingState.observe(this) { state ->
            if (state == LoadingState.Success ||
                state is LoadingState.Error) {
                dismissLoadingDialog()
            }
        }
        // The result is tracked either way. On false the page stays open so the user can submit
        // again.
        viewModel.submitUserFeedbackResult.observe(this) { success ->
            reportFeedbackSubmit(success!!)
            if (success) {
                ToastUtil.showMessage("反馈成功")
                finish()
            }
        }
        viewModel.errorState.observe(this) {
            // Failures are tracked only while a submission is pending.
            if (pendingFeedbackContent.isNotBlank()) {
                reportFeedbackSubmit(false)
            }
        }
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.sure.setOnClickListener { submitFeedback() }
    }

    private fun submitFeedback() {
        val people = binding.people.text.toString().trim()
        val scene = binding.scene.text.toString().trim()
        val halloffame = binding.halloffame.text.toString().trim()

        // Fields are trimmed, so input made only of spaces is rejected. The checks run in order,
        // and the first empty field stops the submission with its own message.
        if (TextUtils.isEmpty(people)) {
            ToastUtil.showMessage("请输入您想要的角色")
            return
        }
        if (TextUtils.isEmpty(scene)) {
            ToastUtil.showMessage("请输入您想要的场景")
            return
        }
        if (TextUtils.isEmpty(halloffame)) {
            ToastUtil.showMessage("请输入您想要的名人")
            return
        }

        // Semicolons become full-width commas so the content cannot break the ";"-separated extra
        // string, for example "a;b" becomes "a，b". Pipes become spaces.
        pendingFeedbackContent = "角色:$people,场景:$scene,名人:$halloffame"
            .replace(";", "，")
            .replace("|", " ")
        // The dialog is dismissed by the loadingState observer on Success or Error.
        showLoadingDialog()
        viewModel.submitUserFeedback(people, scene, halloffame)
    }

    private fun reportFeedbackSubmit(success: Boolean) {
        // The early return skips tracking when this submission was already reported.
        if (pendingFeedbackContent.isBlank()) {
            return
        }
        PageEventTrack.track(
            page = TrackPage.FEEDBACK,
            BehaviorTrigger.PAGE_EVENT_FEEDBACK_SUBMIT,
            "userClick",
            extra = "content=$pendingFeedbackContent;result=${if (success) "success" else "fail"}"
        )
        // Clearing here stops a later errorState from reporting the same submission again.
        pendingFeedbackContent = ""
    }
}
