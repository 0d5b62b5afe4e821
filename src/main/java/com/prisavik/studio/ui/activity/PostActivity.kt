/*
 * Loads the seed plan home (rule text and tiers) and the user's own submissions at start, then
 * submits in two steps: picked images are copied to local files and uploaded through the view
 * model, and the returned URLs are sent with the share text and the chosen tier code. State lives
 * in tiers, selectedTier and pickedFiles, and the tier and record lists are rebuilt as plain
 * TextViews whenever their data changes. A successful submit or claim reloads the list of own
 * submissions.
 */
package com.prisavik.studio.ui.activity

import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.QiniuUploader
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.seed.SeedSubmissionData
import com.prisavik.studio.data.model.remote.seed.SeedTierData
import com.prisavik.studio.databinding.ActivityPostBinding
import com.prisavik.studio.viewmodel.SeedPlanViewModel
import java.io.File

/**
 * 种草官计划页：选择奖励档位，上传分享截图并填写分享文案提交，审核通过后在“我的提交”中领取
 */
class PostActivity : BaseActivity<ActivityPostBinding, SeedPlanViewModel>() {

    private var tiers: List<SeedTierData> = emptyList()
    private var selectedTier: SeedTierData? = null
    private var pickedFiles: List<File> = emptyList()

    /**
     * A cancelled or empty pick keeps the previous selection.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (!uris.isNullOrEmpty()) onImagesPicked(uris)
    }

    override fun getViewBinding() = ActivityPostBinding.inflate(layoutInflater)

    override fun getViewModelClass() = SeedPlanViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.seedHomeResult.observe(this) { home ->
            binding.ruleText.text = home.ruleText.orEmpty()
            tiers = home.tiers
            // An existing selection is kept when home data reloads; only when there is none is the
            // first tier chosen, or none if the list is empty.
            if (selectedTier == null) selectedTier = tiers.firstOrNull()
            showTiers()
        }
        viewModel.seedMineResult.observe(this) { mine -> showMine(mine.records) }
        // This is the second step of submit: the uploaded URLs are sent with the text as it reads
        // now, not when submit was pressed. With no selected tier the upload result is dropped.
        viewModel.uploadImagesResult.observe(this) { urls ->
            val tier = selectedTier ?: return@observe
            viewModel.seedSubmission(urls, binding.shareContent.text.toString().trim(), tier.tierCode)
        }
        // Success clears the picked files, count label and text, then reloads own submissions so
        // the new record shows.
        viewModel.seedSubmissionResult.observe(this) {
            dismissLoadingDialog()
            ToastUtil.showMessage("提交成功")
            pickedFiles = emptyList()
            binding.imageCount.text = "未选择截图"
            binding.shareContent.setText("")
            viewModel.seedSubmissionMine()
        }
        viewModel.seedClaimResult.observe(this) { claim ->
            ToastUtil.showMessage("领取成功，获得${claim.rewardCoin}心动币")
            viewModel.seedSubmissionMine()
        }
        viewModel.errorState.observe(this) { msg ->
            if (msg == null) return@observe
            dismissLoadingDialog()
            ToastUtil.showMessage(msg)
        }
    }

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        viewModel.seedHome()
        viewModel.seedSubmissionMine()
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.btnPickImages.setOnClickListener { pickImages.launch("image/*") }
        binding.btnSubmit.setOnClickListener { submit() }
    }

    /**
     * All tier rows are rebuilt on each selection; rows are compared with selectedTier using ==,
     * so the highlight follows the tier objects' equality.
     */
    private fun showTiers() {
        binding.tierList.removeAllViews()
        tiers.forEach { tier ->
            val item = TextView(this).apply {
                text = "${tier.title.orEmpty()}  +${tier.rewardCoin}心动币（至少${tier.minImages}张截图）"
                setTextColor(if (tier == selectedTier) Color.WHITE else Color.parseColor("#99FFFFFF"))
                setBackgroundResource(if (tier == selectedTier) R.drawable.bg_button else R.drawable.bg_panel)
                setPadding(24, 20, 24, 20)
                setOnClickListener {
                    selectedTier = tier
                    showTiers()
                }
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            binding.tierList.addView(item, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 12 })
        }
    }

    private fun showMine(records: List<SeedSubmissionData>) {
        binding.mineList.removeAllViews()
        binding.mineEmpty.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        records.forEach { record ->
            val tierTitle = tiers.find { it.tierCode == record.selectedTierCode }?.title ?: record.selectedTierCode.orEmpty()
            val item = TextView(this).apply {
                text = "$tierTitle  ${record.createTime.orEmpty()}  ${statusText(record.status)}"
                setTextColor(Color.WHITE)
                setPadding(0, 16, 0, 16)
                // Only APPROVED rows get a click handler, which claims by record id; rows with
                // other statuses are display only.
                if (record.status == "APPROVED") {
                    setTextColor(Color.parseColor("#FFFFD36E"))
                    setOnClickListener { viewModel.seedClaim(record.id) }
                }
            }
            binding.mineList.addView(item)
        }
    }

    /**
     * Null or unknown statuses get an empty label.
     */
    private fun statusText(status: String?) = when (status) {
        "PENDING" -> "审核中"
        "APPROVED" -> "点击领取"
        "REJECTED" -> "未通过"
        "CLAIMED" -> "已领取"
        else -> ""
    }

    private fun onImagesPicked(uris: List<Uri>) {
        // A copy failure clears the selection rather than keeping the earlier files.
        pickedFiles = try {
            QiniuUploader.copyPickedImages(this, uris, "seed_plan")
        } catch (e: Exception) {
            ToastUtil.showMessage("图片读取失败，请重新选择")
            emptyList()
        }
        binding.imageCount.text = if (pickedFiles.isEmpty()) "未选择截图" else "已选择${pickedFiles.size}张截图"
    }

    private fun submit() {
        val tier = selectedTier
        if (tier == null) {
            ToastUtil.showMessage("请选择奖励档位")
            return
        }
        // Example: a tier with minImages 3 and two picked files stops here.
        if (pickedFiles.size < tier.minImages) {
            ToastUtil.showMessage("请至少上传${tier.minImages}张截图")
            return
        }
        if (binding.shareContent.text.toString().isBlank()) {
            ToastUtil.showMessage("请填写分享内容")
            return
        }
        // The loading dialog stays up through upload and submission and is closed by the
        // submission or error observer.
        showLoadingDialog()
        viewModel.uploadSeedImages(pickedFiles)
    }
}
