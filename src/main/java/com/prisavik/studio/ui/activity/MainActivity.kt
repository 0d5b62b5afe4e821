package com.prisavik.studio.ui.activity

import com.prisavik.studio.App
import com.prisavik.studio.ad.IntersTimer
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.databinding.ActivityMainBinding

/**
 * 主页：底部标签（首页、广场、创建、消息、我的）切换页面
 */
class MainActivity : BaseActivity<ActivityMainBinding, BaseViewModel>() {

    private val tabs by lazy {
        listOf(binding.tabHome, binding.tabSquare, binding.tabCreate, binding.tabMessage, binding.tabMine)
    }

    override fun getViewBinding(): ActivityMainBinding = ActivityMainBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initData() {
        super.initData()
        selectTab(0)
        // 进入主页后开始定时插屏，广告关闭后也可重启计时
        App.canStartIntersTimer = true
        IntersTimer.start()
    }

    override fun initClick() {
        super.initClick()
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { selectTab(index) } }
    }

    private fun selectTab(index: Int) {
        tabs.forEachIndexed { i, tab -> tab.isSelected = i == index }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            App.canStartIntersTimer = false
            IntersTimer.cancel()
        }
    }
}
