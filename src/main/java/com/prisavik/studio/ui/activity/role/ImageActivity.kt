/*
 * Full-screen viewer with a plain BaseViewModel and no observers: initData loads the "url" extra
 * through GlideUtil once, and both clickable views only finish the activity, so nothing is
 * returned to the caller.
 */
package com.prisavik.studio.ui.activity.role

import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.databinding.ActivityImageBinding

/**
 * 查看大图，extra "url"；点图片或返回关闭
 */
class ImageActivity : BaseActivity<ActivityImageBinding, BaseViewModel>() {

    override fun getViewBinding(): ActivityImageBinding = ActivityImageBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initData() {
        super.initData()
        GlideUtil.loadImage(this, intent.getStringExtra("url"), binding.image)
    }

    override fun initClick() {
        super.initClick()
        binding.image.setOnClickListener { finish() }
        binding.back.setOnClickListener { finish() }
    }
}
