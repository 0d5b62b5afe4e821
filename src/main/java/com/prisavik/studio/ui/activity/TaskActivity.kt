/*
 * Loads referral task state at start and maps it onto four fixed button and coin rows by position
 * in TASK_CODES. A click branches on the task's status: claim, a notice, a reward ad for the watch
 * task, or picking screenshots for the others. The screenshot path is a chain held together by
 * uploadingTaskCode: it is set before the picker opens, kept through copy and upload, and cleared
 * when the upload result triggers submission or when any step fails.
 */
package com.prisavik.studio.ui.activity

import android.net.Uri
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.QiniuUploader
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.cpa.ReferralTaskData
import com.prisavik.studio.databinding.ActivityTaskBinding
import com.prisavik.studio.viewmodel.TaskViewModel
import com.prisavik.studio.viewmodel.referralUploadImages
import kotlin.jvm.internal.Ref

/**
 * 心动任务页：看激励视频、关注官方、推荐评论、原创图文四个转介绍任务。
 * 视频任务看满次数后领取；其余任务上传截图，审核通过后领取。
 */
class TaskActivity : BaseActivity<ActivityTaskBinding, TaskViewModel>() {

    companion object {
        const val TASK_WATCH_AD = "WATCH_AD"
        /**
         * Index i here is the task shown in the i-th button and coin row, and the type that
         * MainActivity.newTaskButtonEvent uses.
         */
        val TASK_CODES = listOf(TASK_WATCH_AD, "FOLLOW_OFFICIAL", "RECOMMEND_COMMENT", "ORIGINAL_NOTE")
    }

    private var tasks: List<ReferralTaskData> = emptyList()

    /** 正在上传截图的任务 */
    private var uploadingTaskCode: String? = null

    /**
     * A cancelled or empty pick clears the pending code, so no upload result is later tied to it.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val code = uploadingTaskCode
        if (code == null || uris.isNullOrEmpty()) {
            uploadingTaskCode = null
            return@registerForActivityResult
        }
        uploadScreenshots(code, uris)
    }

    /**
     * Both lists must stay aligned with TASK_CODES by index.
     */
    private val buttons by lazy { listOf(binding.taskButton1, binding.taskButton2, binding.taskButton3, binding.taskButton4) }
    private val coins by lazy { listOf(binding.taskCoin1, binding.taskCoin2, binding.taskCoin3, binding.taskCoin4) }

    override fun getViewBinding() = ActivityTaskBinding.inflate(layoutInflater)

    override fun getViewModelClass() = TaskViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        // Each emission replaces the whole task list and rewrites the rows.
        viewModel.referralTaskStateResult.observe(this) { state ->
            dismissLoadingDialog()
            tasks = state.tasks.orEmpty()
            showTasks()
        }
        // The code is cleared before submitting, so a repeated upload result does not submit
        // again.
        viewModel.referralUploadResult.observe(this) { urls ->
            val code = uploadingTaskCode ?: return@observe
            uploadingTaskCode = null
            viewModel.referralSubmit(code, urls)
        }
        viewModel.referralClaimResult.observe(this) { claim ->
            ToastUtil.showMessage("领取成功，获得${claim.rewardCoin}心动币")
        }
        // Any error also drops a pending screenshot upload.
        viewModel.errorState.observe(this) { msg ->
            if (msg == null) return@observe
            dismissLoadingDialog()
            uploadingTaskCode = null
            ToastUtil.showMessage(msg)
        }
    }

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        viewModel.referralTaskState()
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        buttons.forEachIndexed { index, button ->
            button.setOnClickListener { onTaskClick(TASK_CODES[index]) }
        }
    }

    private fun showTasks() {
        TASK_CODES.forEachIndexed { index, code ->
            val task = tasks.find { it.taskCode == code } ?: return@forEachIndexed
            coins[index].text = "+${task.rewardCoinAmount ?: 0}心动币"
            buttons[index].text = buttonText(task)
        }
    }

    /**
     * Example: WATCH_AD with no other status, 2 of 5 ads done shows "2/5"; with 0 done it shows
     * the default label.
     */
    private fun buttonText(task: ReferralTaskData): String = when (task.taskStatus) {
        "CLAIMED" -> "已完成"
        "PENDING_CLAIM" -> "领取"
        "PENDING_REVIEW" -> "审核中"
        "REJECTED" -> "重新提交"
        else -> if (task.taskCode == TASK_WATCH_AD && task.completedAdCount > 0) {
            "${task.completedAdCount}/${task.requiredAdCount}"
        } else {
            "去完成"
        }
    }

    private fun onTaskClick(code: String) {
        val task = tasks.find { it.taskCode == code } ?: return
        when (task.taskStatus) {
            "CLAIMED" -> ToastUtil.showMessage("任务已完成")
            "PENDING_CLAIM" -> viewModel.referralClaim(code)
            "PENDING_REVIEW" -> ToastUtil.showMessage("截图审核中，请耐心等待")
            else -> if (code == TASK_WATCH_AD) playReferralAd() else {
                uploadingTaskCode = code
                pickImages.launch("image/*")
            }
        }
    }

    /** 看完一个激励视频后上报，进度随结果刷新；广告组 id 作为本次观看的标识 */
    private fun playReferralAd() {
        val groupId = AdIdGenerator.generateIdForAdGroupId()
        // The flag is shared with the delegate and checked by notifyOnce, so whichever path
        // reports first wins and later calls are ignored for this ad.
        val notified = Ref.BooleanRef()
        val notifyOnce: (Boolean) -> Unit = { rewarded ->
            if (!notified.element) {
                notified.element = true
                // Only a rewarded finish reports completion, keyed by this ad's groupId; otherwise
                // a hint toast is shown.
                if (rewarded) viewModel.referralAdCompletion(groupId) else ToastUtil.showMessage("看完视频才能完成任务哦")
            }
        }
        val delegate = PlayRewardAdDelegate(
            AdTrigger.AI_REFERRAL_TASK_AD.value, notifyOnce, this, notified,
            App.adsViewModel, groupId, loadingDialog
        ) { rewarded -> notifyOnce(rewarded) }
        AdShowManager.showRewardAd(this, delegate, App.isVIP())
    }

    /** 把所选图片复制到缓存目录后上传 */
    private fun uploadScreenshots(code: String, uris: List<Uri>) {
        // Shown before copying; a copy failure closes it here and clears the pending code.
        showLoadingDialog()
        val files = try {
            // The third argument is built from the lowercased task code, for example
            // referral_follow_official.
            QiniuUploader.copyPickedImages(this, uris, "referral_${code.lowercase()}")
        } catch (e: Exception) {
            dismissLoadingDialog()
            uploadingTaskCode = null
            ToastUtil.showMessage("图片读取失败，请重新选择")
            return
        }
        viewModel.referralUploadImages(files, code)
    }
}
