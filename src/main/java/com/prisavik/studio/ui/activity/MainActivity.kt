package com.prisavik.studio.ui.activity

import android.content.Intent
import androidx.fragment.app.Fragment
import com.prisavik.studio.App
import com.prisavik.studio.ad.IntersTimer
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.databinding.ActivityMainBinding
import com.prisavik.studio.manage.FeedbackManage
import com.prisavik.studio.ui.fragment.home.AllFragment
import com.prisavik.studio.ui.fragment.message.MessageFragment
import com.prisavik.studio.ui.fragment.role.CreateFragment

/**
 * 主页：底部标签（首页、广场、创建、消息、我的）切换页面；首页顶部再分精选、人气、多人场景、剧情。
 * 尚未编进应用的页面按类名创建，创建不了时只留空白。
 * 其他页面带 extra 打开本页：extra_go_to_square、extra_go_to_home_popularity、
 * extra_go_to_home_multi_scene、extra_go_to_harem
 */
class MainActivity : BaseActivity<ActivityMainBinding, BaseViewModel>() {

    companion object {
        /** 亲密度排行默认展示的角色 */
        var aiId: String? = null

        /** 聊天页点了排行榜：回到主页时打开排行榜 */
        var goRank = false

        const val TAB_HOME = 0
        const val TAB_SQUARE = 1
        const val TAB_CREATE = 2
        const val TAB_MESSAGE = 3
        const val TAB_MINE = 4

        const val HOME_ALL = 0
        const val HOME_POPULARITY = 1
        const val HOME_MULTI_SCENE = 2
        const val HOME_STORY = 3

        private const val FRAGMENTS = "com.prisavik.studio.ui.fragment."
    }

    /** 各页面的创建方式 */
    private val pages: Map<String, () -> Fragment?> = mapOf(
        "home_$HOME_ALL" to { AllFragment() },
        "home_$HOME_POPULARITY" to { byName("home.HomeSquareTabFragment", 0) },
        "home_$HOME_MULTI_SCENE" to { byName("home.HomeSquareTabFragment", 1) },
        "home_$HOME_STORY" to { byName("home.HomeSquareTabFragment", 2) },
        "square" to { byName("square.SquareFragment") },
        "create" to { CreateFragment() },
        "message" to { MessageFragment() },
        "mine" to { byName("mine.MineFragment") }
    )

    private val tabs by lazy {
        listOf(binding.tabHome, binding.tabSquare, binding.tabCreate, binding.tabMessage, binding.tabMine)
    }

    private val homeTabs by lazy {
        listOf(binding.homeTabAll, binding.homeTabPopularity, binding.homeTabMultiScene, binding.homeTabStory)
    }

    /** 当前底部标签与首页子标签 */
    var currentTab = TAB_HOME
        private set
    var currentHomeTab = HOME_ALL
        private set

    override fun getViewBinding(): ActivityMainBinding = ActivityMainBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initData() {
        super.initData()
        selectTab(TAB_HOME)
        handleExtras(intent)
        // 进入主页后开始定时插屏，广告关闭后也可重启计时
        App.canStartIntersTimer = true
        IntersTimer.start()
    }

    override fun initClick() {
        super.initClick()
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { selectTab(index) } }
        homeTabs.forEachIndexed { index, tab -> tab.setOnClickListener { selectHomeTab(index) } }
        binding.homeSearch.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleExtras(intent)
    }

    override fun onResume() {
        super.onResume()
        if (goRank) {
            goRank = false
            startActivity(Intent(this, RankingActivity::class.java))
        }
    }

    /** 其他页面带来的跳转 */
    private fun handleExtras(intent: Intent?) {
        intent ?: return
        when {
            intent.getBooleanExtra("extra_go_to_square", false) -> selectTab(TAB_SQUARE)
            intent.getBooleanExtra("extra_go_to_home_popularity", false) -> switchToHomePopularityTab()
            intent.getBooleanExtra("extra_go_to_home_multi_scene", false) -> selectHomeTab(HOME_MULTI_SCENE)
            intent.getBooleanExtra("extra_go_to_harem", false) -> switchToHaremFragment()
        }
    }

    fun switchToHomeFragment() = selectHomeTab(currentHomeTab)

    fun switchToHomePopularityTab() = selectHomeTab(HOME_POPULARITY)

    /** 后宫入口在精选页的角色卡上 */
    fun switchToHaremFragment() = selectHomeTab(HOME_ALL)

    fun switchToCreateFragment() = selectTab(TAB_CREATE)

    /** 排行榜翻到后面时请用户反馈想看的角色 */
    fun showFeedbackDialog() = FeedbackManage.showFeedbackDialog(this)

    fun selectHomeTab(index: Int) {
        currentHomeTab = index
        selectTab(TAB_HOME)
    }

    fun selectTab(index: Int) {
        currentTab = index
        tabs.forEachIndexed { i, tab -> tab.isSelected = i == index }
        homeTabs.forEachIndexed { i, tab -> tab.isSelected = i == currentHomeTab }
        binding.homeTopBar.visibility = if (index == TAB_HOME) android.view.View.VISIBLE else android.view.View.GONE
        showPage(
            when (index) {
                TAB_HOME -> "home_$currentHomeTab"
                TAB_SQUARE -> "square"
                TAB_CREATE -> "create"
                TAB_MESSAGE -> "message"
                else -> "mine"
            }
        )
    }

    /** 当前显示的页面，未编进应用的页面为 null */
    val currentFragment: Fragment?
        get() = supportFragmentManager.fragments.firstOrNull { !it.isHidden }

    /** 显示标签对应的页面，其余隐藏；页面首次显示时创建 */
    private fun showPage(tag: String) {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        fm.fragments.filter { it.tag != tag }.forEach { transaction.hide(it) }
        val shown = fm.findFragmentByTag(tag)
        if (shown != null) {
            transaction.show(shown)
        } else {
            val fragment = pages.getValue(tag).invoke()
            if (fragment != null) transaction.add(binding.fragmentContainer.id, fragment, tag)
        }
        transaction.commitNowAllowingStateLoss()
    }

    /** 尚未编进应用的页面：按类名创建（tab 即 HomeSquareTabFragment.newInstance(tab) 的 "tab"） */
    private fun byName(name: String, tab: Int? = null): Fragment? = try {
        supportFragmentManager.fragmentFactory.instantiate(classLoader, FRAGMENTS + name).also {
            if (tab != null) it.arguments = android.os.Bundle().apply { putInt("tab", tab) }
        }
    } catch (e: Fragment.InstantiationException) {
        LogUtil.e("MainActivity", "page not built: $FRAGMENTS$name")
        null
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            App.canStartIntersTimer = false
            IntersTimer.cancel()
        }
    }
}
