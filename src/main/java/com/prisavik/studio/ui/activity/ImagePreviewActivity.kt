/*
 * Shows one image full screen, either from a URL extra or, in generating mode, once
 * PhotoTogetherTaskManager publishes a result. In generating mode, a main-thread Runnable animates
 * rotating tips and two LiveData observers switch the page to the image or an error panel. The
 * generating flag links the modes to back handling: while it is set, both the toolbar back and the
 * system back ask for confirmation. Saving is a chain: long-press, then a confirm dialog, then a
 * permission check (which may go through the permission launcher), then a coroutine calling
 * AlbumSaver.
 */
package com.prisavik.studio.ui.activity

import android.Manifest
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.common.manager.PhotoTogetherTaskManager
import com.prisavik.studio.common.utils.AlbumSaver
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.databinding.ActivityImagePreviewBinding
import com.prisavik.studio.ui.dialog.TipDialog3
import kotlinx.coroutines.launch

/**
 * 图片预览页：
 * - 普通模式：加载图片，开启 [EXTRA_ENABLE_SAVE] 时支持长按保存到系统相册
 * - 生成中模式（Intent extra [EXTRA_GENERATING]）：展示轮换的等待文案动画，
 *   监听 [PhotoTogetherTaskManager] 的生成结果与错误，成功/失败后切换显示。
 *   生成中拦截返回，弹出二次确认框；全局处理的错误先弹金币指南再关闭页面，
 *   其他错误展示错误信息。
 */
class ImagePreviewActivity : BaseActivity<ActivityImagePreviewBinding, BaseViewModel>() {

    companion object {
        const val EXTRA_IMAGE_URL = "url"

        /** 是否开启保存能力（默认关闭） */
        const val EXTRA_ENABLE_SAVE = "enable_save"

        /** 是否以"生成中"模式打开（监听全局任务结果，展示加载动画） */
        const val EXTRA_GENERATING = "generating"


        private const val SAVE_CONFIRM_TITLE = "保存图片"
        private const val SAVE_CONFIRM_CONTENT = "图片将保存到系统相册，请注意保护个人隐私"

        private const val EXIT_CONFIRM_CONTENT = "照片还在生成中，离开将丢失本次结果，确定离开？"

        /** 生成等待文案轮换 */
        private val GENERATING_TIPS = arrayOf(
            "图片正在加速生成中",
            "AI 正在为你合成专属合影",
            "正在渲染画面细节，马上就好"
        )
    }

    /**
     * Bound to the main looper so tipRunnable can write to views directly; it is not tied to the
     * lifecycle, so callbacks must be removed by hand.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** 是否处于生成等待态（拦截返回生效） */
    private var generating = false

    private var tipIndex = 0
    private var dotCount = 0

    /**
     * Each run adds one dot, up to three, and then advances the tip. Starting from 0/0 the title
     * shows tip 0 with ".", "..", "...", then tip 1 with ".", and so on. At 600 ms per step, each
     * tip lasts 1.8 s and the three tips cycle every 5.4 s.
     */
    private val tipRunnable = object : Runnable {
        override fun run() {
            dotCount = if (dotCount >= 3) 1 else dotCount + 1
            binding.tvGeneratingTitle.text = GENERATING_TIPS[tipIndex] + ".".repeat(dotCount)
            if (dotCount == 3) tipIndex = (tipIndex + 1) % GENERATING_TIPS.size
            handler.postDelayed(this, 600)
        }
    }

    /**
     * Held so showExitConfirm can avoid stacking a second dialog and onDestroy can dismiss a
     * dialog that is still open.
     */
    private var generatingExitDialog: TipDialog3? = null

    /** 等待存储权限授权后要保存的图片地址 */
    private var pendingSaveUrl: String? = null

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private val savePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val url = pendingSaveUrl
        // Cleared before use so a later permission result cannot save a stale URL.
        pendingSaveUrl = null
        if (granted && !url.isNullOrEmpty()) {
            saveToAlbum(url)
        } else {
            ToastUtil.showMessage("未获得存储权限，无法保存到相册")
        }
    }

    override fun getViewBinding(): ActivityImagePreviewBinding =
        ActivityImagePreviewBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initData() {
        super.initData()
        // Generating mode takes precedence, and any URL extra is ignored in that case.
        val generatingMode = intent.getBooleanExtra(EXTRA_GENERATING, false)
        if (generatingMode) {
            showGenerating()
            return
        }
        val url = intent.getStringExtra(EXTRA_IMAGE_URL)
        if (url.isNullOrEmpty()) {
            ToastUtil.showMessage("图片地址为空")
            finish()
            return
        }
        showImage(url)
    }

    /** 切换到生成等待态，并监听全局任务结果/错误 */
    private fun showGenerating() {
        generating = true
        binding.img.visibility = View.GONE
        binding.llError.visibility = View.GONE
        binding.llGenerating.visibility = View.VISIBLE
        handler.post(tipRunnable)

        // 监听全局生成成功结果
        PhotoTogetherTaskManager.generateResult.observe(this) { result ->
            val url = result?.imageUrl
            if (!url.isNullOrEmpty()) {
                // The value is reset so it is not delivered again to observers registered later,
                // such as another generating-mode page.
                PhotoTogetherTaskManager.generateResult.value = null
                showImage(url)
            }
        }
        // 监听全局生成错误
        PhotoTogetherTaskManager.generateError.observe(this) { error ->
            if (error == null) return@observe
            PhotoTogetherTaskManager.generateError.value = null
            // Globally handled codes leave the page after the guide dialog is shown; any other
            // code stays on the page and shows its message.
            if (BaseViewModel.isGloballyHandledError(error.code)) {
                // 全局处理的错误：弹出金币指南并关闭页面
                showCoinShortGuideDialog()
                finish()
            } else {
                showGenerateError(error.message)
            }
        }
    }

    private fun showImage(url: String) {
        // Clears generating first, so back closes the page directly once the image is shown.
        stopGenerating()
        binding.llGenerating.visibility = View.GONE
        binding.llError.visibility = View.GONE
        binding.img.visibility = View.VISIBLE
        GlideUtil.loadImage(this, url, binding.img)

        // Without this extra, no long-press listener is set and saving cannot be reached.
        if (intent.getBooleanExtra(EXTRA_ENABLE_SAVE, false)) {
            binding.img.setOnLongClickListener {
                showSaveConfirm(url)
                true
            }
        }
    }

    private fun showGenerateError(message: String) {
        stopGenerating()
        binding.llGenerating.visibility = View.GONE
        binding.img.visibility = View.GONE
        binding.llError.visibility = View.VISIBLE
        // An empty or whitespace-only message falls back to a generic retry text.
        binding.tvErrorTip.text = if (message.isBlank()) "图片生成失败，请返回重试" else message
    }

    private fun stopGenerating() {
        generating = false
        handler.removeCallbacks(tipRunnable)
    }

    private fun showSaveConfirm(imageUrl: String) {
        // Showing a dialog on a finishing or destroyed activity would fail, so this returns early.
        if (isFinishing || isDestroyed) return
        val dialog = TipDialog3(
            this,
            SAVE_CONFIRM_CONTENT,
            "保存",
            SAVE_CONFIRM_TITLE
        )
        dialog.tipListener = object : TipDialog3.TipListener {
            override fun confirm() {
                dialog.dismiss()
                saveToAlbum(imageUrl)
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {}
        }
        dialog.show()
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { handleBack() }
        // 系统返回（手势/按键）统一走此拦截，生成中弹出二次确认
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBack()
            }
        })
    }

    /** 统一返回逻辑：生成等待态弹二次确认，否则正常关闭 */
    private fun handleBack() {
        if (!generating) {
            finish()
            return
        }
        showExitConfirm()
    }

    /** 生成未结束时拦截返回：弹出二次确认 */
    private fun showExitConfirm() {
        if (isFinishing || isDestroyed) return
        // Repeated back presses while the dialog is open do nothing.
        if (generatingExitDialog?.isShowing == true) return
        val dialog = TipDialog3(
            this,
            EXIT_CONFIRM_CONTENT,
            "确认",
            null,
            "取消"
        )
        dialog.tipListener = object : TipDialog3.TipListener {
            override fun confirm() {
                dialog.dismiss()
                finish()
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {}
        }
        generatingExitDialog = dialog
        dialog.show()
    }

    override fun onDestroy() {
        // Without this, the pending tipRunnable would keep reposting itself and touch binding
        // after the activity is destroyed.
        handler.removeCallbacks(tipRunnable)
        generatingExitDialog?.dismiss()
        generatingExitDialog = null
        super.onDestroy()
    }

    /**
     * 确保有存储权限后将远端图片保存到系统相册，保存期间显示加载框。
     */
    internal fun saveToAlbum(imageUrl: String) {
        // When permission is missing, this call stops here. The launcher callback then calls
        // saveToAlbum again with the stored URL, so the check runs a second time after the grant.
        if (!ensureStoragePermission(imageUrl)) return
        // A visible loading dialog means a save is already running, so a duplicate request is
        // dropped.
        if (loadingDialog.isShowing) return
        loadingDialog.show()
        // lifecycleScope cancels the save if the activity is destroyed, so the toast and dismiss
        // only happen while it is alive.
        lifecycleScope.launch {
            val success = AlbumSaver.saveImage(this@ImagePreviewActivity, imageUrl)
            loadingDialog.dismiss()
            if (success) {
                ToastUtil.showMessage("图片已保存到相册")
            } else {
                ToastUtil.showMessage("保存失败，请稍后重试")
            }
        }
    }

    /**
     * 保存前确保已有存储权限：
     * - 已有权限直接放行；
     * - 否则记录 url 并申请 WRITE_EXTERNAL_STORAGE，授权成功后继续保存，拒绝则提示。
     */
    private fun ensureStoragePermission(imageUrl: String): Boolean {
        if (AlbumSaver.hasStoragePermission(this)) return true
        pendingSaveUrl = imageUrl
        // Returning false tells the caller to stop; the save resumes only through the launcher
        // result.
        savePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return false
    }
}
