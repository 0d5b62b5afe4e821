/*
 * Shows a bath image, fetched by role id through the view model or taken from a local placeholder,
 * and either covers it with a fog layer the user wipes away or shows it plainly. initData picks
 * the network path or the placeholder, and initObserver sends a result to bindBath and an error to
 * bindLocalBath. bindBath loads a downscaled fog bitmap and a full-size image in parallel. It
 * calls applyWipeState only when both are ready, and falls back to the placeholder once if any
 * load fails. The fog view's wipe callbacks then lead to revealImage, and each stage reports an
 * event through track.
 */
package com.prisavik.studio.ui.activity.harem

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.harem.HaremBathData
import com.prisavik.studio.databinding.ActivityHaremLotusBinding
import com.prisavik.studio.viewmodel.harem.HaremViewModel

/**
 * 共沐莲池页面
 * 展示浴桶图片，按需叠加雾层（fogView），
 * 用手指在图片上滑动擦雾，擦开后雾层淡出。
 */
class HaremLotusActivity : BaseActivity<ActivityHaremLotusBinding, HaremViewModel>() {

    private companion object {
        const val TAG = "HaremLotus"
        /**
         * Server data and the local cache use different codes for male, so bindBath compares
         * against GENDER_MALE and isLocalMale against LOCAL_GENDER_MALE; swapping them flips the
         * placeholder chosen.
         */
        const val GENDER_MALE = 0  // 0-男
        const val LOCAL_GENDER_MALE = 1  // 1-男
        // 返回键距状态栏的间距（dp）
        const val BACK_GAP_DP = 16

        /**
         * 降采样因子：雾层底图按屏宽/高的 1/N 加载，降低显存占用
         */
        const val FOG_DOWNSCALE = 4

        /**
         * 强制开启擦雾
         *   true  → 始终开启擦雾
         *   false → 按 needWipe 决定
         */
        const val FORCE_WIPE = false
    }

    /** AI ID，从 Intent 获取 */
    private var aiId: String = ""

    override fun getViewBinding(): ActivityHaremLotusBinding {
        return ActivityHaremLotusBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<HaremViewModel> {
        return HaremViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()

        // Both the result and the error observers dismiss the loading dialog that initData shows
        // before it requests.
        viewModel.haremBathResult.observe(this) { data ->
            dismissLoadingDialog()
            bindBath(data)
        }

        viewModel.haremBathError.observe(this) { error ->
            dismissLoadingDialog()
            ToastUtil.showMessage(error)
            // 接口失败：本地占位图兜底，并开启擦雾
            bindLocalBath(isLocalMale(), needWipe = true)
        }
    }

    override fun initData() {
        super.initData()

        setupWindowInsetsForTopBar()
        applyStatusBarTopInset(binding.ivBack, BACK_GAP_DP)

        // A missing extra becomes an empty string, which initData treats as having no role and
        // track leaves out of role_id.
        aiId = intent.getStringExtra("aiId") ?: ""

        track(event = "page_view", behaviorType = "userInto", name = "共沐莲池页面展示")

        // For example, "12" requests role 12 with id "12", while "" or "abc" parse to 0 and take
        // the placeholder path.
        val roleId = aiId.toIntOrNull() ?: 0
        if (roleId <= 0) {
            // 无角色参数时展示本地占位图，并开启擦雾
            bindLocalBath(isLocalMale(), needWipe = true)
        } else {
            showLoadingDialog()
            viewModel.haremBath(roleId, roleId.toString(), intent.getStringExtra("operationId"))
        }
    }

    override fun initClick() {
        super.initClick()
        binding.ivBack.setOnClickListener {
            finish()
        }
    }

    /**
     * 绑定浴桶数据（网络返回成功）
     *   - 有擦雾：同时加载降采样图作雾层底图与全尺寸浴桶图，两者都就绪后开启擦雾。
     *   - 无擦雾：浴桶图就绪后直接显示图片，不展示雾层。
     * 无网络图或任一加载失败 → bindLocalBath 本地占位兜底（只执行一次）。
     */
    private fun bindBath(data: HaremBathData) {
        val url = data.imageUrl
        if (url.isNullOrEmpty()) {
            bindLocalBath(data.gender == GENDER_MALE, data.needWipe)
            return
        }
        val dm = resources.displayMetrics
        LogUtil.d(TAG, "bath data: needWipe=${data.needWipe}, gender=${data.gender}, roleAlbumImage=${data.roleAlbumImage}, imageUrl=$url")

        val needWipe = data.needWipe
        // When no wipe is needed the fog counts as ready from the start, so only the full-size
        // image gates applyWipeState.
        var fogReady = !needWipe
        var bathReady = false
        // Both closures share applied, so applyWipeState or the placeholder fallback runs at most
        // once; a failure that arrives after the image was applied is ignored.
        var applied = false
        val applyIfReady = {
            if (!applied && fogReady && bathReady) {
                applied = true
                applyWipeState(data.needWipe)
            }
        }
        val fallback = {
            if (!applied) {
                applied = true
                bindLocalBath(data.gender == GENDER_MALE, data.needWipe)
            }
        }

        if (needWipe) {
            // 先取降采样底图作雾层内容；加载失败走本地占位兜底
            val fogW = (dm.widthPixels / FOG_DOWNSCALE).coerceAtLeast(1)
            val fogH = (dm.heightPixels / FOG_DOWNSCALE).coerceAtLeast(1)
            Glide.with(this).asBitmap()
                .load(url)
                .override(fogW, fogH)
                .disallowHardwareConfig()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(object : CustomTarget<Bitmap>() {
                    // Glide calls back on the main thread, so the shared flags are changed without
                    // synchronization.
                    override fun onResourceReady(r: Bitmap, t: Transition<in Bitmap>?) {
                        binding.fogView.setContentBitmap(r)
                        fogReady = true
                        applyIfReady()
                    }
                    override fun onLoadFailed(e: Drawable?) {
                        fallback()
                    }
                    override fun onLoadCleared(l: Drawable?) {}
                })
        }

        // The full-size load always runs; in the no-wipe case it is the only thing that decides
        // between applying and falling back.
        Glide.with(this).load(url)
            .override(dm.widthPixels, dm.heightPixels)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(object : CustomViewTarget<ImageView, Drawable>(binding.ivBath) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // CustomViewTarget does not set the drawable by itself, so it is set here
                    // before the image is marked ready.
                    binding.ivBath.setImageDrawable(resource)
                    bathReady = true
                    applyIfReady()
                }
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    fallback()
                }
                override fun onResourceCleared(placeholder: Drawable?) {}
            })
    }

    /**
     * 绑定本地占位图（按兜底性别选择），并按 needWipe 决定是否擦雾。
     */
    private fun bindLocalBath(fallbackIsMale: Boolean, needWipe: Boolean) {
        val resId = if (fallbackIsMale) R.drawable.bg_lotus_male_placeholder
                    else R.drawable.bg_lotus_female_placeholder
        binding.ivBath.setImageResource(resId)
        // 雾层底图使用同一张占位图
        binding.fogView.setContentBitmap(decodeBathBitmap(resId))
        applyWipeState(needWipe)
    }

    /**
     * 统一的雾显示/擦雾状态应用。
     * 显示规则：needWipe=true（擦雾）→ 开启雾层；needWipe=false → 直接展示图片、不擦雾。
     */
    private fun applyWipeState(needWipe: Boolean) {
        // FORCE_WIPE 为 true 时无视 needWipe 强制擦雾
        val effectiveWipe = needWipe || FORCE_WIPE
        LogUtil.d(TAG, "applyWipeState: needWipe=$needWipe, forceWipe=$FORCE_WIPE")
        if (effectiveWipe) startWipe() else showImageDirectly()
    }

    /**
     * 本地性别兜底：从 SP 读缓存的性别，1=男；无记录默认女。
     * 用于接口失败/无角色参数时选择占位图。
     */
    private fun isLocalMale(): Boolean =
        SpUtil.getInt(this, "GENDER", 0) == LOCAL_GENDER_MALE

    /**
     * 开启擦雾：淡入雾层、播放滑落小水滴、显示底栏提示。
     * onWipeStart 时淡出提示，onRevealed 时结束。
     */
    private fun startWipe() {
        // Resets the image to full opacity and normal scale so that revealing the fog shows it
        // unchanged.
        binding.ivBath.alpha = 1f
        binding.ivBath.scaleX = 1f
        binding.ivBath.scaleY = 1f

        binding.fogView.visibility = View.VISIBLE
        // Cancels any running fog animation, such as a fade-out from revealImage, whose end action
        // would otherwise hide the fog again.
        binding.fogView.animate().cancel()
        binding.fogView.alpha = 0f
        binding.fogView.animate().alpha(1f).setDuration(200).start()

        // 显示底栏提示
        binding.tvHint.visibility = View.VISIBLE

        // 布局完成后启动滑落小水滴
        binding.fogView.post { binding.fogView.startSlideDroplets() }

        // 真正开擦时才收起提示，避免一进来文字就没了
        binding.fogView.setOnWipeStart {
            // The hint becomes GONE only after its fade ends, so it does not vanish abruptly.
            binding.tvHint.animate().alpha(0f).setDuration(200).withEndAction {
                binding.tvHint.visibility = View.GONE
            }.start()
        }

        // 擦开后：雾层淡出，露出图片
        binding.fogView.setOnRevealed { revealImage() }
    }

    /** 擦雾完成：停掉滑落小水滴，雾层淡出后隐藏 */
    private fun revealImage() {
        track(event = "bath_wipe_done", behaviorType = "other", name = "共沐莲池-擦雾完成")
        binding.fogView.stopSlideDroplets()
        // The fog is hidden only once the fade-out finishes; a later startWipe cancels this
        // animation before it shows the fog again.
        binding.fogView.animate().alpha(0f).setDuration(250).withEndAction {
            binding.fogView.visibility = View.GONE
        }.start()
    }

    /**
     * 直接展示图片（needWipe=false）：不显示雾/提示。
     */
    private fun showImageDirectly() {
        track(event = "bath_direct_show", behaviorType = "userInto", name = "共沐莲池-直接展示浴桶图")
        // Hides any fog or hint that an earlier path left visible.
        binding.fogView.visibility = View.GONE
        binding.tvHint.visibility = View.GONE
        binding.ivBath.alpha = 1f
        binding.ivBath.scaleX = 1f
        binding.ivBath.scaleY = 1f
    }

    /** 上报本页行为；target 固定 bath，extra 为动作差异化字段 */
    private fun track(event: String, behaviorType: String, name: String, extra: String = "") {
        // For example, name "X", event "e", aiId "7" and extra "a=1;b=2" give
        // "X|event=e|target=bath|role_id=7|a=1|b=2".
        val eventResult = buildString {
            append(name).append("|event=").append(event).append("|target=bath")
            if (aiId.isNotBlank()) append("|role_id=").append(aiId)
            if (extra.isNotBlank()) append("|").append(extra.replace(";", "|"))
        }
        // The trigger, page names and type "other" are fixed, so behaviorType and the built result
        // string are the only parts that vary between events.
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_HAREM_EVENT.value,
            "other",
            behaviorType,
            "共沐莲池页", BehaviorTrigger.AI_HAREM_EVENT.desc, BehaviorTrigger.AI_HAREM_EVENT.desc,
            eventResult,
            "宫殿页", ""
        )
    }

    /**
     * 把占位图绘制成宽 360 的 Bitmap，作为雾层底图。
     * 固有尺寸 <=0（无固有尺寸）时，宽按 360、高按屏高兜底，保证尺寸合法；失败返回 null。
     */
    private fun decodeBathBitmap(resId: Int): Bitmap? {
        return try {
            val drawable = androidx.core.content.ContextCompat.getDrawable(this, resId)
                ?: return null
            // A 720x1280 drawable becomes 360x640; a drawable with no intrinsic size uses 360 for
            // width and the screen height for height, which gives a 360 by screen-height bitmap.
            val srcW = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 360
            val srcH = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight
                       else resources.displayMetrics.heightPixels
            val w = 360
            val h = (srcH.toFloat() * w / srcW).toInt().coerceAtLeast(1)
            val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bmp)
            drawable.setBounds(0, 0, w, h)
            drawable.draw(canvas)
            bmp
        } catch (_: Throwable) { null }
    }

}
