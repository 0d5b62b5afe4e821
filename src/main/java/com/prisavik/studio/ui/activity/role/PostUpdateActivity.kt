/*
 * Runs a screen for composing a post from text typed into etContent and at most one picked image,
 * and decides when the publish button is live. A picked image is shown from its local URI at once
 * while the view model uploads it. Upload results come back keyed by that URI string and update
 * the matching PostImage. Tapping publish validates the input and then calls
 * V5UnlockManager.unlock; only its callback sends the post. imageList and isPublishing are shared
 * by all these paths, and on success the text, image URL and first-post flag are returned to the
 * caller.
 */
package com.prisavik.studio.ui.activity.role

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.QiniuUploader
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityPostUpdateBinding
import com.prisavik.studio.manage.PageEventTrack
import com.prisavik.studio.manage.TrackPage
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.adapter.role.PostImage
import com.prisavik.studio.ui.adapter.role.PostImageAdapter
import com.prisavik.studio.viewmodel.role.PostUpdateViewModel

/**
 * 发布动态页面。
 *
 * 这里同时承载3件事：
 * 1) 文本输入：控制发布按钮可用状态；
 * 2) 图片上传：本地预览与远端地址映射；
 * 3) V5 发布链路：解锁点位、成功后回传关键标记。
 */
class PostUpdateActivity : BaseActivity<ActivityPostUpdateBinding, PostUpdateViewModel>() {

    /**
     * Result extra keys read by whoever started this screen; EXTRA_AI_ID is declared here but not
     * written by this screen.
     */
    companion object {
        const val EXTRA_CONTENT = "content"
        const val EXTRA_IMAGE_URLS = "imageUrls"
        const val EXTRA_IS_FIRST_MOMENT = "isFirstMoment"
        const val EXTRA_AI_ID = "aiId"
    }

    /**
     * Single list shared with PostImageAdapter, so every mutation here must be followed by a
     * notify call on imageAdapter.
     */
    private val imageList = mutableListOf<PostImage>()
    private var imageAdapter: PostImageAdapter? = null
    // 发布互斥：避免用户快速连点导致重复发布请求。
    private var isPublishing = false

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val pickImageLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // 限制单图 5MB，超限直接给出提示。
        if (!QiniuUploader.isImageSizeValid(this, uri)) {
            ToastUtil.showMessage("单张图片不能超过5MB")
            return@registerForActivityResult
        }
        // 先准备本地上传文件，失败则放弃本次选择。
        val localFile = QiniuUploader.prepareUploadFile(this, uri) ?: run {
            ToastUtil.showMessage("图片处理失败")
            return@registerForActivityResult
        }
        // 本动态页最多 1 张图，选新图时先清空旧图。
        imageList.clear()
        imageList.add(PostImage(uri))
        imageAdapter?.notifyDataSetChanged()
        // 先用本地 URI 回显图片,后台上传到七牛云
        // 上传完成后 observer 会把 uploading 状态置为 false,updatePublishState 自动放开发布
        viewModel.uploadImage(uri.toString(), localFile)
        updatePublishState()
    }

    override fun getViewBinding(): ActivityPostUpdateBinding {
        return ActivityPostUpdateBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<PostUpdateViewModel> {
        return PostUpdateViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        // 图片上传成功:记录图片的七牛云下载地址,
        // 同时把 uploading 状态置 false,开放发布按钮。
        viewModel.uploadImageResult.observe(this) { (localUri, remoteUrl) ->
            val index = indexOfImage(localUri)
            // A result for an image that was deleted or replaced in the meantime finds no match
            // (-1) and is dropped.
            if (index < 0) return@observe
            val image = imageList[index]
            image.url = remoteUrl
            image.uploading = false
            image.failed = false
            imageAdapter?.notifyItemChanged(index)
            updatePublishState()
        }

        // 图片上传失败:保留本地图片预览,标记 failed,由用户删除重选
        viewModel.uploadImageError.observe(this) { (localUri, msg) ->
            val index = indexOfImage(localUri)
            if (index < 0) return@observe
            val image = imageList[index]
            image.uploading = false
            image.failed = true
            imageAdapter?.notifyItemChanged(index)
            updatePublishState()
            ToastUtil.showMessage("图片上传失败：$msg")
        }

        viewModel.publishResult.observe(this) { isFirst ->
            dismissLoadingDialog()
            // 行为日志上报
            PageEventTrack.track(
                page = TrackPage.MOMENTS,
                trigger = BehaviorTrigger.PAGE_EVENT_MOMENTS_PUBLISH,
                behaviorType = "other",
                extra = "has_image;object（自己/AI）"
            )
            // 发布成功后回传内容/图片/首条标记。
            isPublishing = false
            // Text and URL are read again at result time rather than captured when publishing
            // started.
            val resultIntent = Intent().apply {
                putExtra(EXTRA_CONTENT, binding.etContent.text?.toString()?.trim().orEmpty())
                // An image that never got a remote URL yields an empty string rather than a
                // missing extra.
                putExtra(EXTRA_IMAGE_URLS, imageList.firstOrNull()?.url.orEmpty())
                putExtra(EXTRA_IS_FIRST_MOMENT, isFirst)
            }
            setResult(Activity.RESULT_OK, resultIntent)
            ToastUtil.showMessage("发布成功")
            finish()
        }

        viewModel.publishError.observe(this) { msg ->
            dismissLoadingDialog()
            // Clearing the flag before updatePublishState lets the button come back on so the user
            // can retry.
            isPublishing = false
            updatePublishState()
            ToastUtil.showMessage("发布失败：$msg")
        }
    }

    override fun initData() {
        super.initData()
        FontManager.applyFont(binding.title, 2)
        setupImageGrid()
        // Runs once at start so an empty form begins with the button disabled at half alpha.
        updatePublishState()
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener {
            finish()
        }

        binding.tvPublish.setOnClickListener {
            requestPublish()
        }

        binding.etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every keystroke re-evaluates the button, so typing "  " keeps it disabled because
            // the text is trimmed.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updatePublishState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setupImageGrid() {
        imageAdapter = PostImageAdapter(
            context = this,
            imageList = imageList,
            onAddClick = { checkPermissionAndPick() },
            onDeleteClick = { position -> deleteImage(position) }
        )
        binding.rvImages.layoutManager = GridLayoutManager(this, 3)
        binding.rvImages.adapter = imageAdapter
        // Disabling the animator stops notifyItemChanged from cross-fading the tile on each upload
        // status change.
        binding.rvImages.itemAnimator = null
    }

    private fun checkPermissionAndPick() {
        // 本动态页只允许添加 1 张图。
        if (imageAdapter?.canAddMore() != true) {
            ToastUtil.showMessage("只能上传1张图片")
            return
        }
        // launch can throw when no app can handle the GetContent request, so failure becomes a
        // toast instead of a crash.
        try {
            pickImageLauncher.launch("image/*")
        } catch (e: Exception) {
            ToastUtil.showMessage("打开相册失败，请稍后再试")
        }
    }

    private fun deleteImage(position: Int) {
        // Guards against a stale adapter position, for example a second delete tap arriving after
        // the list already shrank.
        if (position !in 0 until imageList.size) return
        imageList.removeAt(position)
        imageAdapter?.notifyItemRemoved(position)
        updatePublishState()
    }

    private fun updatePublishState() {
        val text = binding.etContent.text?.toString()?.trim().orEmpty()
        // 任一图片仍在七牛云上传中 / 上传失败 → 禁用发布按钮,等上传结束或用户删图重选再放开
        val stillUploading = imageList.any { it.uploading || it.failed }
        // 至少有文字或图片才允许发布按钮变亮
        val enabled = !((text.isEmpty() && imageList.isEmpty()) || stillUploading || isPublishing)
        binding.tvPublish.isEnabled = enabled
        binding.tvPublish.alpha = if (enabled) 1f else 0.5f
    }

    private fun requestPublish() {
        // Blocks only once publishMoment has set the flag; taps made while unlock is still pending
        // pass through.
        if (isPublishing) return
        if (!checkPublishInput()) return
        // Uses the current millisecond timestamp, so each tap produces a new id; the same value is
        // passed to both unlock and publish.
        val resourceId = "moments-publish:${System.currentTimeMillis()}"
        V5UnlockManager.unlock(
            activity = this@PostUpdateActivity,
            point = V5UnlockPoint.AI_V5_MOMENTS_PUBLISH,
            adTrigger = AdTrigger.AI_FRIEND_MOMENTS_UNLOCK.value,
            resourceId = resourceId
        ) {
            // lastOperationId is read when the callback runs, not when the tap happens.
            publishMoment(V5UnlockManager.lastOperationId, resourceId)
        }
    }

    /** 发布前输入校验：内容/图片至少一项 */
    private fun checkPublishInput(): Boolean {
        val text = binding.etContent.text?.toString()?.trim().orEmpty()
        if (text.isEmpty() && imageList.isEmpty()) {
            ToastUtil.showMessage("说点什么或添加图片吧")
            return false
        }
        // These checks mirror the disabled-button rules and produce a specific message when
        // publish is reached anyway.
        if (imageList.any { it.uploading }) {
            ToastUtil.showMessage("图片上传中，请稍候")
            return false
        }
        if (imageList.any { it.failed }) {
            ToastUtil.showMessage("有图片上传失败，请删除后重试")
            return false
        }
        return true
    }

    private fun publishMoment(operationId: String, resourceId: String) {
        // A second guard, because the unlock callback may arrive after another publish has already
        // started.
        if (isPublishing) return

        val text = binding.etContent.text?.toString()?.trim().orEmpty()
        // An empty URL is turned into null so the view model receives no image instead of a blank
        // address.
        val remoteImageUrl = imageList.firstOrNull()?.url?.takeIf { it.isNotEmpty() }
        // The flag is set before the request so the button is disabled at once; publishResult or
        // publishError clears it.
        isPublishing = true
        updatePublishState()
        showLoadingDialog()
        viewModel.publishMoment(text, remoteImageUrl, operationId, resourceId)
    }

    private fun indexOfImage(localUri: String): Int {
        // Matches on the URI's string form, the same form that was passed to
        // viewModel.uploadImage.
        return imageList.indexOfFirst { it.uri.toString() == localUri }
    }
}
