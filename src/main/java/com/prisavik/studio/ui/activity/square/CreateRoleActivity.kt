package com.prisavik.studio.ui.activity.square

import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.databinding.ActivityCreateRoleBinding

/**
 * 创建自定义角色。从引导页进入时带 extra_from_guide 与 extra_guide_gender（1 男，0 女）
 */
class CreateRoleActivity : BaseActivity<ActivityCreateRoleBinding, BaseViewModel>() {

    override fun getViewBinding(): ActivityCreateRoleBinding = ActivityCreateRoleBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
    }
}
