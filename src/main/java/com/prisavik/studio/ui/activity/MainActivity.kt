/*
 * Hosts the bottom-tab pages as fragments kept in one container. Every switch goes through
 * selectTab, which records currentTab and currentHomeTab, updates the selected views and asks
 * showPage to hide every added fragment except the one with the matching tag. Each page is built
 * from the pages factory map the first time its tag is needed and reused after that. Startup runs
 * as a chain: the front-ad dialog, when needed, leads to the new-user gift check, which leads to a
 * referral task state request, and that state's observer decides whether to show or refresh the
 * daily NewTaskDialog. The interstitial timer starts in initData and is cancelled only when the
 * activity is finishing.
 */
package com.prisavik.studio.ui.activity

import android.content.Intent
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.IntersTimer
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.remote.SystemUpdataData
import com.prisavik.studio.databinding.ActivityMainBinding
import com.prisavik.studio.manage.FeedbackManage
import com.prisavik.studio.manage.NewUserGiftManage
import com.prisavik.studio.ui.fragment.home.AllFragment
import com.prisavik.studio.ui.fragment.home.HomeSquareTabFragment
import com.prisavik.studio.ui.fragment.message.MessageFragment
import com.prisavik.studio.ui.fragment.mine.MineFragment
import com.prisavik.studio.ui.fragment.role.CreateFragment
import com.prisavik.studio.ui.fragment.square.SquareFragment
import com.prisavik.studio.ui.dialog.NewTaskDialog
import com.prisavik.studio.ui.dialog.UpdataDialog
import com.prisavik.studio.ui.dialog.home.FirstUnlockDialog
import com.prisavik.studio.ui.dialog.home.HomeFlickerDialog
import com.prisavik.studio.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.prisavik.studio.ui.fragment.IntimacyRankingFragment
import com.prisavik.studio.ui.fragment.RankingFragment

/**
 * 主页：底部标签（首页、广场、创建、消息、我的）切换页面；首页顶部再分精选、人气、多人场景、剧情，
 * 顶部"更多"打开首页闪烁弹窗（场景列表、名人堂、排行榜页）。
 * 其他页面带 extra 打开本页：extra_go_to_square、extra_go_to_home_popularity、
 * extra_go_to_home_multi_scene、extra_go_to_harem
 * 进入时查询版本更新；前置广告没看满时先弹首页前置广告，之后首次进入弹新人礼包，再每天弹一次新手任务。
 */
class MainActivity : BaseActivity<ActivityMainBinding, MainViewModel>() {

    /**
     * Static fields shared across screens that outlive any one instance of this activity, so
     * goRank has to be cleared after use, as onResume does.
     */
    companion object {
        /** 亲密度排行默认展示的角色 */
        var aiId: String? = null

        /** 聊天页点了排行榜：回到主页时打开排行榜 */
        var goRank = false

        /** 新手任务弹窗上次弹出的日期 */
        private const val KEY_NEW_TASK_DAY = "NEW_TASK_DIALOG_DAY"

        /**
         * Bottom tab indexes; TAB_HOME through TAB_MINE must match the positions in tabs, because
         * click handlers pass the list index straight to selectTab.
         */
        const val TAB_HOME = 0
        const val TAB_SQUARE = 1
        const val TAB_CREATE = 2
        const val TAB_MESSAGE = 3
        const val TAB_MINE = 4
        /** 首页闪烁弹窗进入的排行榜页，没有底部标签 */
        const val TAB_RANK = 5

        /**
         * Home sub-tab indexes; each must match its position in homeTabs and the number in the
         * matching "home_N" key of pages.
         */
        const val HOME_ALL = 0
        const val HOME_POPULARITY = 1
        const val HOME_MULTI_SCENE = 2
        const val HOME_STORY = 3
    }

    /** 各页面的创建方式 */
    private val pages: Map<String, () -> Fragment> = mapOf(
        "home_$HOME_ALL" to { AllFragment() },
        "home_$HOME_POPULARITY" to { HomeSquareTabFragment.newInstance(HomeSquareTabFragment.TAB_POPULARITY) },
        "home_$HOME_MULTI_SCENE" to { HomeSquareTabFragment.newInstance(HomeSquareTabFragment.TAB_MULTI_SCENE) },
        "home_$HOME_STORY" to { HomeSquareTabFragment.newInstance(HomeSquareTabFragment.TAB_PLOT_STORY) },
        "square" to { SquareFragment() },
        "create" to { CreateFragment() },
        "message" to { MessageFragment() },
        "mine" to { MineFragment() },
        "ranking" to { RankingFragment() }
    )

    /**
     * The order of this list defines which tab index each view selects.
     */
    private val tabs by lazy {
        listOf(binding.tabHome, binding.tabSquare, binding.tabCreate, binding.tabMessage, binding.tabMine)
    }

    private val homeTabs by lazy {
        listOf(binding.homeTabAll, binding.homeTabPopularity, binding.homeTabMultiScene, binding.homeTabStory)
    }

    /** 当前底部标签与首页子标签 */
    var currentTab = TAB_HOME
        private set
    /**
     * Kept while other bottom tabs are shown, so switchToHomeFragment and a Home tab click reopen
     * the last sub-tab chosen.
     */
    var currentHomeTab = HOME_ALL
        private set

    /** 今天弹出的新手任务弹窗，看完视频、领取后刷新它 */
    private var newTaskDialog: NewTaskDialog? = null

    override fun getViewBinding(): ActivityMainBinding = ActivityMainBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<MainViewModel> = MainViewModel::class.java

    /**
     * selectTab(TAB_HOME) runs before handleExtras so that an extra on the launching intent
     * replaces the default page; the home page is added first and then hidden if an extra switches
     * away.
     */
    override fun initData() {
        super.initData()
        selectTab(TAB_HOME)
        handleExtras(intent)
        // 进入主页后开始定时插屏，广告关闭后也可重启计时
        App.canStartIntersTimer = true
        IntersTimer.start()
        // The installed long version code is sent for the update check; its result comes back
        // through versionUpdateResult and opens UpdataDialog.
        viewModel.versionCheck(PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)))
        // 前置广告没看完时先看完，之后才弹新人礼包和新手任务
        if (needFirstUnlock()) showFirstUnlockDialog() else checkFirstEnterGift()
    }

    /** 首次进入先问新人礼包：可买就弹，礼包关闭后再走新手任务 */
    private fun checkFirstEnterGift() {
        // In each branch here the request ends in viewModel.referralTaskState(): at once when the
        // gift is not to be shown or showFirstEnterGift returns false, from the gift's closing
        // callback otherwise, and directly below when checkFirstEnterGift returns false.
        val asked = NewUserGiftManage.checkFirstEnterGift(this) { shouldShow ->
            if (!shouldShow || !NewUserGiftManage.showFirstEnterGift(this) { viewModel.referralTaskState() }) {
                viewModel.referralTaskState()
            }
        }
        if (!asked) viewModel.referralTaskState()
    }

    override fun initObserver() {
        super.initObserver()
        viewModel.versionUpdateResult.observe(this) { showUpdataDialog(it) }
        // When today's dialog is still showing, new state only refreshes it, so a later emission
        // never opens a second dialog on top.
        viewModel.referralTaskStateResult.observe(this) { state ->
            dismissLoadingDialog()
            val dialog = newTaskDialog
            if (dialog != null && dialog.isShowing) {
                dialog.updateTaskState(state)
                return@observe
            }
            // 每天弹一次，任务全部领取后不再弹
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // Shows the dialog only if some task is not CLAIMED and the stored day differs from
            // today, and stores the day before showing, so later emissions on the same day are
            // skipped. Example: with tasks [CLAIMED, PENDING_CLAIM] and yesterday stored, the
            // dialog opens and today is saved; with every task CLAIMED, or a null task list,
            // nothing is shown and the stored day is left as is.
            if (state.tasks.orEmpty().any { it.taskStatus != "CLAIMED" } && SpUtil.getString(this, KEY_NEW_TASK_DAY) != today) {
                SpUtil.putString(this, KEY_NEW_TASK_DAY, today)
                newTaskDialog = NewTaskDialog(this, state).also {
                    it.tipListener = NewTaskTipListener(this, it)
                    it.show()
                }
            }
        }
        viewModel.referralClaimResult.observe(this) { ToastUtil.showMessage("领取成功，获得${it.rewardCoin}心动币") }
        // A null error value is ignored; any other value closes the loading dialog before the
        // toast.
        viewModel.errorState.observe(this) { msg -> if (msg != null) { dismissLoadingDialog(); ToastUtil.showMessage(msg) } }
    }

    /** 版本更新弹窗：强制更新时不能返回关闭 */
    private fun showUpdataDialog(result: SystemUpdataData) {
        // The check result can arrive after the activity has started finishing, and no dialog is
        // opened then.
        if (isFinishing) return
        UpdataDialog(this, result.content).apply {
            updataClickListener = UpdataDialogClickListener(result, this@MainActivity, this)
            // A forced update makes the dialog non-cancelable, so the back key cannot dismiss it.
            setCancelable(!result.isForceUpdate)
            show()
        }
    }

    /** 与启动页进前置广告页的条件相同，前置广告看满（FIRST_LOOK_ADS）后不再需要 */
    private fun needFirstUnlock(): Boolean =
        !SpUtil.getBoolean(this, "FIRST_LOOK_ADS", false) && AppDataManager.getAdData()?.statusType == "3" &&
            App.isNoRisk && AppDataManager.isShowFrontAd(false) && !App.isVIP

    /** 首页前置广告：看满三个激励视频后关闭，之后弹新手任务 */
    private fun showFirstUnlockDialog() {
        // One ad group id is generated per dialog and reused for every reward ad started from it.
        val groupId = AdIdGenerator.generateIdForAdGroupId()
        val dialog = FirstUnlockDialog(this)
        dialog.setTipListener(object : FirstUnlockDialog.TipListener {
            // The dialog's close callback continues the startup chain with the gift check;
            // complete below does nothing, so close is the only way on.
            override fun close() = checkFirstEnterGift()

            override fun sure(adsNum: Int) {
                // A new delegate is built on each tap, using the current loadingDialog and the
                // dialog's shared groupId.
                val delegate = FirstUnlockRewardDelegate(0, this@MainActivity, dialog, App.adsViewModel,
                    AdTrigger.AI_FIRST_REWARDED.value, groupId, loadingDialog)
                AdShowManager.showRewardAd(this@MainActivity, delegate, App.isVIP())
            }

            override fun complete() = Unit
        })
        dialog.show()
    }

    /**
     * 新手任务弹窗的按钮（type：0 看视频 1 关注 2 推荐评论 3 编辑图文）：待领取的领取，
     * 看视频任务在这里播激励视频，其余任务去任务页上传截图
     */
    fun newTaskButtonEvent(type: Int, taskStatus: String, dialog: NewTaskDialog) {
        // Status is checked before type. A claimable task is claimed with the code at index type
        // in TaskActivity.TASK_CODES, so type must be 0 to 3. Example: type 2 with PENDING_CLAIM
        // claims RECOMMEND_COMMENT.
        when (taskStatus) {
            "CLAIMED" -> ToastUtil.showMessage("任务已完成")
            "PENDING_CLAIM" -> viewModel.referralClaim(TaskActivity.TASK_CODES[type])
            "PENDING_REVIEW" -> ToastUtil.showMessage("截图审核中，请耐心等待")
            else -> if (type == 0) {
                // Any other status plays a reward ad when type is 0, tied to this dialog; for
                // other types it opens TaskActivity, where screenshots are uploaded.
                val groupId = AdIdGenerator.generateIdForAdGroupId()
                AdShowManager.showRewardAd(this, NewTaskRewardAdDelegate(dialog, App.adsViewModel,
                    AdTrigger.AI_REFERRAL_TASK_AD.value, groupId, 0, loadingDialog), App.isVIP())
            } else {
                startActivity(Intent(this, TaskActivity::class.java))
            }
        }
    }

    override fun initClick() {
        super.initClick()
        // Each view's list index is used as the tab index, so the order of tabs and homeTabs must
        // follow the TAB_ and HOME_ constants.
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { selectTab(index) } }
        homeTabs.forEachIndexed { index, tab -> tab.setOnClickListener { selectHomeTab(index) } }
        binding.homeSearch.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        binding.homeFlicker.setOnClickListener { showHomeFlickerDialog() }
    }

    /** 首页闪烁弹窗：场景、名人堂、排行榜三个入口，关闭时非会员弹插屏 */
    private fun showHomeFlickerDialog() {
        HomeFlickerDialog(this).apply {
            tipListener = object : HomeFlickerDialog.TipListener {
                // Type 2 opens the ranking page inside this activity through TAB_RANK; since no
                // bottom tab has index 5, every tab view is unselected and the home top bar is
                // hidden. Null or other types do nothing.
                override fun sure(type: Int?) {
                    when (type) {
                        0 -> startActivity(Intent(this@MainActivity, SceneListActivity::class.java))
                        1 -> startActivity(Intent(this@MainActivity, HallOfFameActivity::class.java))
                        2 -> selectTab(TAB_RANK)
                    }
                }

                // Closing requests an interstitial for the dialog-close trigger and passes
                // App.isVIP() along.
                override fun close() = AdShowManager.showIntersAd(this@MainActivity,
                    HomeFlickerCloseDelegate(App.adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value), App.isVIP())
            }
            show()
        }
    }

    /**
     * setIntent keeps getIntent() current, then the new extras switch pages on the running
     * instance.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleExtras(intent)
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before RankingActivity starts, so the next resume does not open it
        // again.
        if (goRank) {
            goRank = false
            // 聊天页把所选角色写在 IntimacyRankingFragment.aiId
            startActivity(Intent(this, RankingActivity::class.java).putExtra("aiAdConfigId", IntimacyRankingFragment.aiId))
        }
    }

    /** 其他页面带来的跳转 */
    private fun handleExtras(intent: Intent?) {
        intent ?: return
        // Only the first true extra in this order is handled; an intent with none leaves the
        // current page as it was.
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

    /**
     * currentHomeTab must be set before selectTab, which builds the "home_N" tag from it.
     */
    fun selectHomeTab(index: Int) {
        currentHomeTab = index
        selectTab(TAB_HOME)
    }

    fun selectTab(index: Int) {
        currentTab = index
        tabs.forEachIndexed { i, tab -> tab.isSelected = i == index }
        homeTabs.forEachIndexed { i, tab -> tab.isSelected = i == currentHomeTab }
        // The home top bar is visible only on TAB_HOME.
        binding.homeTopBar.visibility = if (index == TAB_HOME) android.view.View.VISIBLE else android.view.View.GONE
        // Example: selectHomeTab(HOME_STORY) sets currentHomeTab to 3, so the tag is "home_3" and
        // a HomeSquareTabFragment for TAB_PLOT_STORY is created once and then reused.
        showPage(
            when (index) {
                // Any index not matched below, TAB_MINE included, maps to "mine".
                TAB_HOME -> "home_$currentHomeTab"
                TAB_SQUARE -> "square"
                TAB_CREATE -> "create"
                TAB_MESSAGE -> "message"
                TAB_RANK -> "ranking"
                else -> "mine"
            }
        )
    }

    /** 当前显示的页面 */
    val currentFragment: Fragment?
        get() = supportFragmentManager.fragments.firstOrNull { !it.isHidden }

    /** 显示标签对应的页面，其余隐藏；页面首次显示时创建 */
    private fun showPage(tag: String) {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        // Every fragment in the manager with another tag is hidden in the same transaction, so
        // only the target page stays visible and currentFragment finds it.
        fm.fragments.filter { it.tag != tag }.forEach { transaction.hide(it) }
        val shown = fm.findFragmentByTag(tag)
        if (shown != null) {
            transaction.show(shown)
        } else {
            // pages.getValue throws for an unknown tag, so every tag that selectTab can produce
            // needs an entry in pages.
            transaction.add(binding.fragmentContainer.id, pages.getValue(tag).invoke(), tag)
        }
        // The commit is synchronous, so findFragmentByTag sees the new page on the next switch;
        // allowing state loss lets switches coming from onNewIntent or callbacks run even after
        // state is saved.
        transaction.commitNowAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is stopped and disallowed only when finishing, not when the activity is
        // recreated for a configuration change.
        if (isFinishing) {
            App.canStartIntersTimer = false
            IntersTimer.cancel()
        }
    }
}
