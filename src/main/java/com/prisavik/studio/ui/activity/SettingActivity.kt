/*
 * Shows the installed version name and the current user id, and copies the id to the clipboard
 * when it is tapped.
 */
package com.prisavik.studio.ui.activity

import com.prisavik.studio.App
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.common.utils.ClipboardUtils
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.databinding.ActivitySettingBinding

/**
 * 设置页：当前版本与用户 ID（可复制）
 */
class SettingActivity : BaseActivity<ActivitySettingBinding, BaseViewModel>() {

    override fun getViewBinding() = ActivitySettingBinding.inflate(layoutInflater)

    override fun getViewModelClass() = BaseViewModel::class.java

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        // If the lookup fails or the version name is null, only the label prefix is shown.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        binding.tvVersion.text = "当前版本 ${version ?: ""}"
        binding.tvUid.text = "UID：${App.userInfo.id}"
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.tvUid.setOnClickListener {
            // Copies App.userInfo.id as it is at click time, not the text on screen.
            ClipboardUtils.clip(this, App.userInfo.id)
            ToastUtil.showMessage("已复制")
        }
    }
}
