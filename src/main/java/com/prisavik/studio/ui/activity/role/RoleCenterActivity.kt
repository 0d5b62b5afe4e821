/*
 * Shows one AI role's detail page: a header with name, background, gender and intimacy progress,
 * four tabs whose fragments share the R.id.frame container, and buttons for chat, identity, harem
 * and a more menu. initData reads the role id from the intent and starts the moments-status,
 * custom-role-list and detail requests, and the observers in initObserver fill the page and
 * trigger follow-up requests. Whether the role is custom stays unknown (isCustomRole null) until
 * the list request answers. Until then, gated clicks are queued in customRolePendingChecks or
 * pendingShowMoreDialog, and the success or error observer replays them. Paid or gated actions run
 * through unlockFlow, whose grant supplies operationId and resourceId to the view model call.
 */
package com.prisavik.studio.ui.activity.role

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.CustomerUtils
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.IntimacyConfigUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityRoleCenterBinding
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.ui.activity.harem.HaremGameListActivity
import com.prisavik.studio.ui.activity.square.CreateRoleActivity
import com.prisavik.studio.ui.dialog.FeedbackDialog
import com.prisavik.studio.ui.dialog.MomentInviteFlow
import com.prisavik.studio.ui.dialog.RoleMoreDialog
import com.prisavik.studio.ui.dialog.TipDialog2
import com.prisavik.studio.ui.dialog.TipDialog3
import com.prisavik.studio.ui.dialog.V5UnlockFlow
import com.prisavik.studio.ui.dialog.chat.IntimacyExplanationDialog
import com.prisavik.studio.ui.fragment.role.AlbumFragment
import com.prisavik.studio.ui.fragment.role.FriendFragment
import com.prisavik.studio.ui.fragment.role.InfoFragment
import com.prisavik.studio.ui.fragment.role.IntimacyFragment
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.role.RoleCenterViewModel

/**
 * 角色中心
 */
class RoleCenterActivity : BaseActivity<ActivityRoleCenterBinding, RoleCenterViewModel>() {

    /**
     * Log tag shared by the Log and LogUtil calls below.
     */
    private val TAG = "RoleCenterActivity"

    /**
     * Role id read from the "aiAdConfigId" extra in initData. It is passed to every view-model
     * request and to each tab fragment. Because of toString(), a missing extra becomes the text
     * "null" rather than a Kotlin null.
     */
    var aiAdConfigId = ""
    /**
     * Id of the chat role that opened this page; isFromChat compares it with aiAdConfigId.
     */
    private var fromChatRoleId: String? = null
    /**
     * -1 means no tab is shown yet, so the first selectTab call always passes its same-tab early
     * return.
     */
    private var currentTab = -1

    /**
     * Tab fragments keyed by the TAB_* constants, filled only by getOrCreateFragment. selectTab
     * hides every entry before showing the target.
     */
    private val fragments = mutableMapOf<Int, Fragment>()
    
    // 全局广告 ViewModel
    internal val adsViewModel: AdsViewModel by lazy {
        // Shared ad view model from App, handed to every interstitial, native and reward ad
        // delegate on this page.
        App.adsViewModel
    }

    /**
     * Created on first use. Chat, harem join, palace expansion and the custom-role edit, delete
     * and clear-memory actions all pass through its unlock call, whose callback receives the grant
     * used in the follow-up request.
     */
    private val unlockFlow by lazy { V5UnlockFlow(this, viewModel, this) }
    /**
     * Its result callback is wired in initObserver to re-fetch the moments status.
     */
    private val momentInviteFlow by lazy { MomentInviteFlow(this, viewModel, this) }
    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. On RESULT_OK it applies the returned edits at once, re-fetches
     * details for the full state, and passes RESULT_OK on to this page's caller.
     */
    private val editRoleLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            applyEditedRole(result.data)
            viewModel.getAiAdConfig(aiAdConfigId)
            setResult(RESULT_OK)
        }
    }


    // TAB 常量
    companion object {
        /**
         * Intent extra for the tab to open; TAB_FRIEND is deferred in initData, other values are
         * selected at once.
         */
        const val EXTRA_TAB_POSITION = "extra_tab_position"
        /**
         * When true, isFromChat makes "start chat" simply finish this page.
         */
        const val EXTRA_FROM_MAIN_CHAT = "extra_from_main_chat"
        const val EXTRA_FROM_CHAT_ROLE_ID = "extra_from_chat_role_id"
        /**
         * Result extras set by the delete and clear-memory observers so the caller can react.
         */
        const val EXTRA_ROLE_DELETED = "extra_role_deleted"
        const val EXTRA_MEMORY_CLEARED = "extra_memory_cleared"
        /**
         * Tab positions double as fragments map keys and, via toString(), as FragmentManager tags
         * ("0" to "3").
         */
        const val TAB_INFO = 0
        const val TAB_INTIMACY = 1
        const val TAB_ALBUM = 2
        const val TAB_FRIEND = 3
        
        /** 最后删除的角色ID */
        @Volatile
        var lastDeletedRoleId: String? = null
            private set
        
        /** 记录删除的角色ID */
        fun markRoleDeleted(roleId: String) {
            // Called by the delete-success observer before finish(), so another screen can learn
            // the id after this activity is gone.
            lastDeletedRoleId = roleId
        }
        
        /** 消费删除的角色ID（获取后清除） */
        fun consumeDeletedRoleId(): String? {
            // Reads and then clears the id, so a second call returns null until the next deletion
            // is marked.
            val id = lastDeletedRoleId
            lastDeletedRoleId = null
            return id
        }
        
        /**
         * Toast shown by runIfCustomRoleSupported when a gated feature is tapped on a custom role.
         */
        private const val CUSTOM_ROLE_FEATURE_NOT_OPEN_TIP = "自建角色该功能未开放，敬请期待~"
    }

    // 角色详情

    var aIDetailsData: AIDetailsData? = null

    /** 是否自建角色（TAB 可见性控制） */
    private var isCustomRole: Boolean? = null
    
    // 待处理的异步操作队列（等待 customRoleList 返回后执行）
    private val customRolePendingChecks = mutableListOf<() -> Unit>()
    
    // 标记是否正在请求 customRoleList
    private var customRoleLoading = false
    
    /**
     * Tab waiting for the first moments-status reply; -1 means none. consumePendingTab reads it
     * and resets it.
     */
    private var pendingTabPosition = -1
    
    // 朋友圈邀请状态
    private var friendMomentsUnlocked = false
    /**
     * Last known invite state from momentsGetResult. It is pushed into FriendFragment and decides
     * whether the invite button opens FriendActivity or starts the invite flow.
     */
    private var friendInvited = false
    
    // Tab 切换监听器
    private var onTabSelectedListener: ((Int) -> Unit)? = null
    
    // 标记 customRoleList 返回后是否需要显示更多对话框
    private var pendingShowMoreDialog = false

    /**
     * Inflates the binding that BaseActivity uses as this page's layout.
     */
    override fun getViewBinding(): ActivityRoleCenterBinding {
        return ActivityRoleCenterBinding.inflate(layoutInflater)
    }

    /**
     * Tells BaseActivity which view-model class to provide as viewModel.
     */
    override fun getViewModelClass(): Class<RoleCenterViewModel> {
        return RoleCenterViewModel::class.java
    }

    /**
     * Applies the extras returned by the edit page. Blank or missing name and background are
     * ignored. Gender defaults to -1, so only 0 (boy icon) or 1 (girl icon) changes the header,
     * and any other value leaves it as is.
     */
    private fun applyEditedRole(data: Intent?) {
        data ?: return
        data.getStringExtra("extra_updated_role_name")?.takeIf { it.isNotBlank() }?.let {
            binding.name.text = it
        }
        data.getStringExtra("extra_updated_bg_img")?.takeIf { it.isNotBlank() }?.let {
            GlideUtil.loadImage(this, it, binding.bgImg)
        }
        when (data.getIntExtra("extra_updated_gender", -1)) {
            0 -> binding.gender.setImageResource(R.drawable.ic_gender_boy)
            1 -> binding.gender.setImageResource(R.drawable.ic_gender_girl)
        }
    }

    override fun initObserver() {
        super.initObserver()
        // Whatever the invite outcome, the moments status is fetched again so friendInvited and
        // FriendFragment are refreshed.
        momentInviteFlow.setOnInviteResult { _, _ ->
            viewModel.momentsGet(aiAdConfigId)
        }

        // Detail response: stores the role, fills the header and intimacy widgets, then records a
        // page-view event.
        viewModel.getAiAdConfigResult.observe(this) {
            Log.d(TAG, "getAiAdConfigResult: $it-----${AppDataManager.getIntimacyConfigData()}")
            aIDetailsData = it

            // 使用配置表计算亲密度
            IntimacyConfigUtil.getCurrentStageLevel(it.intimacyValue)
            // The current and next stage names both come from the raw intimacyValue through
            // IntimacyConfigUtil.
            binding.currentIntimacy.text = "LV.${IntimacyConfigUtil.getIntimacyConfig(it.intimacyValue)?.name}"
            binding.nextIntimacy.text = "LV.${IntimacyConfigUtil.getNextStage(it.intimacyValue)?.name}"
            // The bar's max is the next stage's threshold and its progress is the raw value. For
            // example, an intimacyValue of 120 with a next threshold of 200 draws 120/200.
            val threshold = IntimacyConfigUtil.getNextStage(it.intimacyValue)?.threshold ?: it.intimacyValue
            binding.intimacyProgressBar.max = threshold
            binding.intimacyProgressBar.setProgress(it.intimacyValue, true)
            // A missing acquaintanceDays shows as 0.
            binding.tvDaysMet.text = "：${it.acquaintanceDays ?: 0}天"
            setData()
            // getCurrentStageLevel gives the stage index that setIntimacyData uses to light labels
            // and segments.
            setIntimacyData(IntimacyConfigUtil.getCurrentStageLevel(it.intimacyValue))
            //埋点
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.value,
                "other",
                "other",
                "人物详情页",
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
                "人物详情页面展示-" + aiAdConfigId + "-" + aIDetailsData?.aiName,
                "启动页",
                ""
            )

        }

        // 自建角色列表：判断当前角色是否为自建角色
        viewModel.customRoleListResult.observe(this) { list ->
            val isCustom = list.any { it.id == aiAdConfigId }
            // The role counts as custom only if its id appears in the returned list; an empty list
            // means not custom.
            this.isCustomRole = isCustom
            customRoleLoading = false
            // Hides or shows the Album and Friend tabs now that the role type is known, and may
            // fall back to the Info tab.
            applyCustomRoleTabs(isCustom)
            
            // 执行待处理的检查
            if (pendingShowMoreDialog) {
                // Cleared before the dialog is shown, so a later emission of this LiveData does
                // not open the menu again.
                pendingShowMoreDialog = false
                showMoreDialog(isCustom)
            }
            // Runs after isCustomRole is set, so every queued runIfCustomRoleSupported call now
            // takes a definite branch instead of queuing again.
            flushCustomRolePendingChecks()
        }

        viewModel.customRoleListError.observe(this) { msg ->
            // 失败时默认按非自建角色处理
            this.isCustomRole = false
            customRoleLoading = false
            applyCustomRoleTabs(false)
            
            // 执行待处理的检查
            if (pendingShowMoreDialog) {
                pendingShowMoreDialog = false
                ToastUtil.showMessage(msg)
                showMoreDialog(false)
            }
            flushCustomRolePendingChecks()
        }

        // 删除角色成功 → 记录并退出
        viewModel.customRoleDeleteResult.observe(this) {
            // After a successful delete: show the toast, record the id for other screens, return
            // EXTRA_ROLE_DELETED to the caller and close the page.
            ToastUtil.showMessage("角色已删除，相关聊天记录已清空，去创建新的TA吧")
            markRoleDeleted(aiAdConfigId)
            setResult(RESULT_OK, Intent().putExtra(EXTRA_ROLE_DELETED, true))
            finish()
        }

        // 清除记忆成功 → 返回结果
        viewModel.customRoleClearMemoryResult.observe(this) {
            // After memory is cleared the page stays open; the caller gets EXTRA_MEMORY_CLEARED
            // when it eventually finishes.
            ToastUtil.showMessage("清除成功")
            setResult(RESULT_OK, Intent().putExtra(EXTRA_MEMORY_CLEARED, true))
        }

        // 朋友圈状态
        viewModel.momentsGetResult.observe(this) { data ->
            Log.d(TAG, "momentsGetResult: $data")
            // Stores the status, updates FriendFragment only if it has already been created, and
            // then opens any deferred tab.
            friendMomentsUnlocked = data.unlocked
            friendInvited = data.invited
            // 更新 FriendFragment 邀请状态
            (fragments[TAB_FRIEND] as? com.prisavik.studio.ui.fragment.role.FriendFragment)?.updateInviteState(friendInvited)
            consumePendingTab()
        }

        // On error the deferred tab still opens, using the friendInvited value already held.
        viewModel.momentsGetError.observe(this) {
            consumePendingTab()
        }

        // A successful unlock triggers a fresh status fetch instead of changing local flags
        // directly.
        viewModel.momentsUnlockResult.observe(this) {
            Log.d(TAG, "momentsUnlockResult: $it")
            // 刷新朋友圈状态
            viewModel.momentsGet(aiAdConfigId)
        }

        // 加入后宫成功 → 跳转后宫页面
        viewModel.haremJoinResult.observe(this) {
            LogUtil.d(TAG, "haremJoinResult: $it")
            ToastUtil.showMessage("加入后宫成功")
            // Updates the cached flag so a later harem click opens the palace without a server
            // check.
            aIDetailsData?.joinedHarem = true
            openHaremPalace()
        }

        // 增加亲密度成功 → 刷新人设详情
        viewModel.intimacyBoostByAdResult.observe(this) {
            // A successful ad-based intimacy boost reloads the details so the level and progress
            // bar show the new value.
            Log.d(TAG, "intimacyBoostByAdResult: $it")
            viewModel.getAiAdConfig(aiAdConfigId)
        }

        // 检查加入后宫结果
        viewModel.haremCheckJoinResult.observe(this) { result ->
            when {
                // Routes the harem check: already joined opens the palace; needExpand first runs
                // the palace-expansion unlock, whose success observer then starts the join unlock;
                // otherwise the join unlock starts directly.
                result.alreadyJoined -> {
                    ToastUtil.showMessage("已在后宫中")
                    openHaremPalace()
                }
                result.needExpand -> showAddPalaceDialog()
                else -> showAddHaremDialog()
            }
        }

        // 扩充宫殿成功后通知
        viewModel.haremExpandResult.observe(this) {
            // After expanding the palace, continues straight into the join flow.
            ToastUtil.showMessage("宫殿增加成功")
            showAddHaremDialog()
        }

        // 提交反馈成功
        viewModel.submitUserFeedbackResult.observe(this) {
            ToastUtil.showMessage("反馈成功")
        }
    }

    /**
     * Order matters here: aiAdConfigId must be read before selectTab, because getOrCreateFragment
     * passes it into each fragment's newInstance.
     */
    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        aiAdConfigId = intent.getStringExtra("aiAdConfigId").toString()
        fromChatRoleId = intent.getStringExtra(EXTRA_FROM_CHAT_ROLE_ID)
        // 预拉朋友圈状态并获取自建角色列表，提前判断是否自建角色
        viewModel.momentsGet(aiAdConfigId)
        // The role-type request starts early so isCustomRole is likely known before the user taps
        // a gated button.
        requestCustomRoleList()
        
        // Defaults to the Info tab. The Friend tab is deferred until the moments status answers,
        // so FriendFragment is created with the right invite state.
        val tabPosition = intent.getIntExtra(EXTRA_TAB_POSITION, TAB_INFO)
        if (tabPosition == TAB_FRIEND) {
            pendingTabPosition = TAB_FRIEND
        } else {
            selectTab(tabPosition)
        }

        viewModel.getAiAdConfig(aiAdConfigId)
        viewModel.findUserInfo()
    }

    /**
     * True when the caller set EXTRA_FROM_MAIN_CHAT, or when the chat role id passed in matches
     * this page's role; in both cases returning to the existing chat is enough.
     */
    private fun isFromChat(): Boolean {
        if (intent.getBooleanExtra(EXTRA_FROM_MAIN_CHAT, false)) return true
        fromChatRoleId?.let { return it == aiAdConfigId }
        return false
    }

    override fun initClick() {
        super.initClick()

        // 返回
        binding.back.setOnClickListener {
            finish()
        }

        // 更多
        binding.more.setOnClickListener {
            // Shows the more menu at once if the role type is known. Otherwise it sets
            // pendingShowMoreDialog, and the list observer opens the menu when the role type
            // arrives.
            val isCustom = isCustomRole
            if (isCustom != null) {
                showMoreDialog(isCustom)
            } else {
                // 未加载完，标记等待并触发请求
                pendingShowMoreDialog = true
                requestCustomRoleList()
            }
        }

        // 与他聊天
        binding.startChat.setOnClickListener {
            //埋点
//            ---模块描述：用户进入人物详情页，用户点击“与他聊天”跳转至聊天界面
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.value,
                "other",
                "userClick",
                "人物详情页",
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
                "点击开始聊天-" + aiAdConfigId + "-" + aIDetailsData?.aiName,
                "启动页",
                ""
            )
            // Records a click statistic before deciding how to reach the chat.
            viewModel.contentAiAdClickStatAdd(aiAdConfigId, "featured")
            
            // If the page was opened from a chat, finishing it returns to that chat. Otherwise a
            // new chat screen opens only inside the unlock callback.
            if (isFromChat()) {
                finish()
            } else {
                unlockFlow.unlock(
                    V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER.code,
                    aiAdConfigId.toIntOrNull(), aiAdConfigId,
                    V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER.title,
                    V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER.desc,
                    AdTrigger.AI_ALL_FIRST_UNLOCK.value
                ) {
                    val intent = Intent(this, MainChatActivity::class.java)
                    intent.putExtra("aiAdConfigId", aiAdConfigId)
                    startActivity(intent)
                }
            }
        }

        // 专属身份
        binding.changeName.setOnClickListener {
            LogUtil.d(TAG, "aiAdConfigId: $aiAdConfigId")
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.value,
                "other",
                "userClick",
                "人物详情页",
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
                "点击专属身份-" + aiAdConfigId + "-" + aIDetailsData?.aiName,
                "启动页",
                ""
            )
            // Name and avatar extras are added only once details have loaded; before that only the
            // id is sent.
            val intent = Intent(this, ChangeNameActivity::class.java)
            intent.putExtra("aiAdConfigId", aiAdConfigId)
            aIDetailsData?.aiName?.let { intent.putExtra("aiAdConfigName", it) }
            aIDetailsData?.avatar?.let { intent.putExtra("aiAdConfigImg", it) }
            startActivity(intent)
        }

        // 添加/进入后宫
        binding.addHarem.setOnClickListener {
            //埋点
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.value,
                "other",
                "userClick",
                "人物详情页",
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
                "点击加入后宫-" + aiAdConfigId + "-" + aIDetailsData?.aiName,
                "启动页",
                ""
            )
            // 自建角色走 Toast 挡板
            runIfCustomRoleSupported {
                // The server-side join check runs unless a loaded detail says joinedHarem is true;
                // only then are the toast and the palace shown directly.
                if (aIDetailsData?.joinedHarem != true) {
                    viewModel.haremCheckJoin(aiAdConfigId)
                } else {
                    ToastUtil.showMessage("已在后宫中")
                    openHaremPalace()
                }
            }
        }

        // Tab 切换
        binding.tabInfo.setOnClickListener {
            // The Info tab is never gated; the tab listener is told after the switch.
            selectTab(TAB_INFO)
            onTabSelectedListener?.invoke(TAB_INFO)
        }
        binding.tabIntimacy.setOnClickListener {
            //埋点
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.value,
                "other",
                "userClick",
                "人物详情页",
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
                "切换至亲密度-" + aiAdConfigId + "-" + aIDetailsData?.aiName,
                "启动页",
                ""
            )
            // The Intimacy tab is open to custom roles too, so it is not wrapped in
            // runIfCustomRoleSupported.
            selectTab(TAB_INTIMACY)
            onTabSelectedListener?.invoke(TAB_INTIMACY)
        }
        binding.tabAlbum.setOnClickListener {
            //埋点
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.value,
                "other",
                "userClick",
                "人物详情页",
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
                BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
                "切换至私密相册-" + aiAdConfigId + "-" + aIDetailsData?.aiName,
                "启动页",
                ""
            )
            // 自建角色点击走 Toast 挡板
            runIfCustomRoleSupported {
                // Runs only for non-custom roles; if the role type is still unknown, it runs later
                // when the list result arrives.
                selectTab(TAB_ALBUM)
                onTabSelectedListener?.invoke(TAB_ALBUM)
            }
        }
        binding.tabFriend.setOnClickListener {
            //埋点
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_FRIEND_EVENT.value,
                "other",
                "userClick",
                "人物详情页",
                BehaviorTrigger.AI_FRIEND_EVENT.desc,
                BehaviorTrigger.AI_FRIEND_EVENT.desc,
                "朋友圈带锁点击" + aiAdConfigId + "-" + aIDetailsData?.aiName,
                "启动页",
                ""
            )
            // 自建角色走 Toast 挡板，否则切换到朋友圈 Tab
            runIfCustomRoleSupported {
                // Gated like Album; custom roles get the not-open toast instead.
                checkFriendUnlockAndSelect()
            }
        }

        binding.intimacyExplanation.setOnClickListener {
            val groupId = AdIdGenerator.generateIdForAdGroupId()
            // Opens the intimacy explanation; closing it requests an interstitial, and the VIP
            // flag is passed on to AdShowManager.
            IntimacyExplanationDialog(this).apply {
                setTipListener(object : IntimacyExplanationDialog.TipListener {
                    override fun close() {
                        AdShowManager.showIntersAd(
                            this@RoleCenterActivity,
                            object : IntersAdStateDelegate(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value) {},
                            App.isVIP()
                        )
                    }

                })
            }.show()
        }

        // Applies font style 2 to the name and the four tab labels.
        FontManager.applyFont(binding.name, 2)
        FontManager.applyFont(binding.tvTabInfo, 2)
        FontManager.applyFont(binding.tvTabIntimacy, 2)
        FontManager.applyFont(binding.tvTabAlbum, 2)
        FontManager.applyFont(binding.tvTabFriend, 2)

    }
    
    /**
     * 设置 Tab 切换监听器
     */
    fun setOnTabSelectedListener(listener: (Int) -> Unit) {
        // Called by selectTab's callers after a user tap or a deferred Friend switch, but not for
        // the tab selected directly in initData.
        onTabSelectedListener = listener
    }

    /**
     * 获取或创建 Fragment（缓存复用）
     */
    private fun getOrCreateFragment(position: Int): Fragment {
        // Lookup order is: the local cache, then a fragment with the same tag in the
        // FragmentManager (for example, one restored after recreation), then a new instance.
        var existing: Fragment? = fragments[position]
        if (existing == null) {
            existing = supportFragmentManager.findFragmentByTag(position.toString())
            if (existing == null) {
                existing = when (position) {
                    TAB_INFO -> InfoFragment.newInstance(aiAdConfigId)
                    TAB_INTIMACY -> IntimacyFragment.newInstance(aiAdConfigId)
                    TAB_ALBUM -> AlbumFragment.newInstance(aiAdConfigId)
                    TAB_FRIEND -> FriendFragment.newInstance(aiAdConfigId)
                    else -> InfoFragment.newInstance(aiAdConfigId)
                }
            }
            // 设置 IntimacyFragment 的成功回调
            if (existing is IntimacyFragment) {
                existing.onIntimacyBoostSuccess = {
                    viewModel.getAiAdConfig(aiAdConfigId)
                }
            }
            // 设置 FriendFragment 的邀请回调
            if (existing is FriendFragment) {
                // Receives the current invite state at creation; later changes arrive through
                // momentsGetResult.
                existing.updateInviteState(friendInvited)
                existing.onInviteClickListener = {
                    onFriendInviteClicked()
                }
            }
            // Cached so later selectTab calls reuse this instance without another FragmentManager
            // lookup.
            fragments[position] = existing!!
        }
        return existing
    }

    /**
     * 选中 Tab
     */
    fun selectTab(position: Int) {
        //埋点
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_ROLE_DETAILS_EVENT.value,
            "other",
            "userClick",
            "人物详情页",
            BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
            BehaviorTrigger.AI_ROLE_DETAILS_EVENT.desc,
            "切换至朋友圈-" + aiAdConfigId + "-" + aIDetailsData?.aiName,
            "启动页",
            ""
        )
        // The analytics event above fires on every call, but re-selecting the current tab stops
        // here without touching fragments.
        if (currentTab == position) return
        currentTab = position

        // 更新 Tab 视觉状态
        updateTabStyle(position)

        // Built before the transaction so the target is already in fragments when all cached
        // entries are hidden.
        val targetFragment = getOrCreateFragment(position)

        val transaction = supportFragmentManager.beginTransaction()
        
        // 隐藏所有已知的 Fragment（缓存中的）
        for ((_, fragment) in fragments) {
            // Only fragments already added can be hidden; a fragment not yet added is skipped.
            if (fragment.isAdded) {
                transaction.hide(fragment)
            }
        }
        
        // 隐藏不在缓存中的其他 Fragment，避免遮挡住目标 Fragment
        supportFragmentManager.fragments
            .filterNot { it in fragments.values }
            .forEach { transaction.hide(it) }

        // Shows the target if it was added earlier. Otherwise it adds the target under its tag,
        // hiding a different fragment that already holds that tag, or showing that fragment if it
        // is the same instance.
        if (targetFragment.isAdded) {
            transaction.show(targetFragment)
        } else {
            // 检查是否已经通过 tag 存在（但没在 fragments 缓存中）
            val existingFragment = supportFragmentManager.findFragmentByTag(position.toString())
            if (existingFragment != null && existingFragment != targetFragment) {
                // 如果存在不同的实例，先隐藏它，再添加缓存中的
                transaction.hide(existingFragment)
                transaction.add(R.id.frame, targetFragment, position.toString())
            } else if (existingFragment != null) {
                // 如果存在且是目标，显示它
                transaction.show(existingFragment)
            } else {
                // 全新的添加
                transaction.add(R.id.frame, targetFragment, position.toString())
            }
        }

        // commitAllowingStateLoss avoids the exception a plain commit throws after state is saved,
        // which matters because selectTab is also called from LiveData observers. The cost is that
        // this transaction may be lost on restore.
        transaction.commitAllowingStateLoss()
    }

    /**
     * 更新 Tab 样式
     */
    private fun updateTabStyle(selected: Int) {
        // 重置所有 Tab 为未选中状态
        binding.tvTabInfo.setTextColor(ContextCompat.getColor(this, R.color.color_b2))
        // Every tab is first reset to grey text with its indicator hidden; the when then
        // highlights one. An unknown position leaves all four unselected.
        binding.indicatorTabInfo.visibility = View.INVISIBLE

        binding.tvTabIntimacy.setTextColor(ContextCompat.getColor(this, R.color.color_b2))
        binding.indicatorTabIntimacy.visibility = View.INVISIBLE

        binding.tvTabAlbum.setTextColor(ContextCompat.getColor(this, R.color.color_b2))
        binding.indicatorTabAlbum.visibility = View.INVISIBLE

        binding.tvTabFriend.setTextColor(ContextCompat.getColor(this, R.color.color_b2))
        binding.indicatorTabFriend.visibility = View.INVISIBLE

        // 设置选中 Tab 高亮
        when (selected) {
            TAB_INFO -> {
                binding.tvTabInfo.setTextColor(ContextCompat.getColor(this, R.color.white))
                binding.indicatorTabInfo.visibility = View.VISIBLE
            }
            TAB_INTIMACY -> {
                binding.tvTabIntimacy.setTextColor(ContextCompat.getColor(this, R.color.white))
                binding.indicatorTabIntimacy.visibility = View.VISIBLE
            }
            TAB_ALBUM -> {
                binding.tvTabAlbum.setTextColor(ContextCompat.getColor(this, R.color.white))
                binding.indicatorTabAlbum.visibility = View.VISIBLE
            }
            TAB_FRIEND -> {
                binding.tvTabFriend.setTextColor(ContextCompat.getColor(this, R.color.white))
                binding.indicatorTabFriend.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 设置页面数据
     */
    private fun setData() {
        // Gender 0 shows the boy icon; null or any other value falls to the girl icon. An empty
        // background URL keeps the current image.
        binding.name.text = aIDetailsData?.aiName
        if (!TextUtils.isEmpty(aIDetailsData?.bgImg)) {
            GlideUtil.loadImage(this, aIDetailsData?.bgImg, binding.bgImg)
        }
        if (aIDetailsData?.gender != null && aIDetailsData?.gender == 0) {
            binding.gender.setImageResource(R.drawable.ic_gender_boy)
        } else {
            binding.gender.setImageResource(R.drawable.ic_gender_girl)
        }
    }

    /**
     * 设置亲密度等级文字（直接从配置表读取）
     */
    private fun setIntimacyData(intimacy: Int) {
        // intimacy is a stage index, not the raw value. With 3, labels 0 to 3 turn white and
        // labels 4 to 7 dim, and the first 3 of the 7 connector segments turn light blue.
        LogUtil.d(TAG, "setIntimacyData: $intimacy")

        // 从配置表获取亲密度阶段配置
        val config = AppDataManager.getIntimacyConfigData() ?: return
        val stages = config.stages ?: return
        // With fewer than 8 configured stages the widgets are left unchanged, because the layout
        // always has 8 labels.
        if (stages.size < 8) return
        LogUtil.d(TAG, "setIntimacyData111: $intimacy")
        // 亲密度等级文字 View
        val intimacyTypes = listOf(
            binding.intimacyType1, binding.intimacyType2, binding.intimacyType3, binding.intimacyType4,
            binding.intimacyType5, binding.intimacyType6, binding.intimacyType7, binding.intimacyType8
        )

        // 进度条 View
        val progressViews = listOf(
            binding.progress1, binding.progress2, binding.progress3, binding.progress4,
            binding.progress5, binding.progress6, binding.progress7
        )
        LogUtil.d(TAG, "setIntimacyData222: $intimacy")
        // 显示对应的文字等级（从配置表读取 name）
        for (i in intimacyTypes.indices) {
            // getOrNull leaves a label empty if stages returns fewer entries than there are views.
            intimacyTypes[i].text = stages.getOrNull(i)?.name
        }
        val colorWhite = ContextCompat.getColor(this, R.color.white)
        val colorTransparent = ContextCompat.getColor(this, R.color.color_84)
        LogUtil.d(TAG, "setIntimacyData333: $intimacy")
        for (i in intimacyTypes.indices) {
            intimacyTypes[i].setTextColor(
                if (i <= intimacy) colorWhite else colorTransparent
            )
        }
        LogUtil.d(TAG, "setIntimacyData444: $intimacy")
        // 显示对应的空心/实心进度条
        val lightBlue = Color.parseColor("#9FAAD5")
        val transparent = ContextCompat.getColor(this, R.color.color_5)
        LogUtil.d(TAG, "setIntimacyData555: $intimacy")
        // Segments sit between labels, so segment i is filled only when the stage index is
        // strictly greater than i.
        for (i in progressViews.indices) {
            progressViews[i].setBackgroundColor(
                if (i < intimacy) lightBlue else transparent
            )
        }
        LogUtil.d(TAG, "setIntimacyData666: $intimacy")
    }

    /**
     * 根据角色性质（自建/非自建）统一控制 TAB 可见性。
     * 自建角色：隐藏 相册加密 + 朋友圈 TAB，并在停留在隐藏 TAB 时回落到信息页。
     */
    private fun applyCustomRoleTabs(isCustom: Boolean) {
        // Custom roles lose the Album and Friend tabs. If one of them is showing, the page falls
        // back to Info; otherwise both tabs are made visible.
        val visibility = if (isCustom) View.GONE else View.VISIBLE
        binding.tabAlbum.visibility = visibility
        binding.tabFriend.visibility = visibility
        if (isCustom && (currentTab == TAB_ALBUM || currentTab == TAB_FRIEND)) {
            selectTab(TAB_INFO)
        }
    }

    /**
     * The palace id comes from the loaded detail first, then the numeric role id, and finally 0
     * when neither is available.
     */
    private fun openHaremPalace() {
        HaremGameListActivity.start(
            this,
            aIDetailsData?.id ?: aiAdConfigId.toIntOrNull() ?: 0,
            aIDetailsData?.aiName,
            aIDetailsData?.avatar
        )
    }
    
    /**
     * 角色性质未知时等待列表返回后再判断；自建角色弹 toast；否则执行 action。
     */
    private fun runIfCustomRoleSupported(action: () -> Unit) {
        // While the role type is unknown, the method queues a call to itself rather than the
        // action, so the check is repeated after the flush. If the reply says custom, the toast
        // appears and the action never runs.
        if (isCustomRole == null) {
            customRolePendingChecks.add { runIfCustomRoleSupported(action) }
            requestCustomRoleList()
            return
        }
        if (isCustomRole == true) {
            ToastUtil.showMessage(CUSTOM_ROLE_FEATURE_NOT_OPEN_TIP)
            return
        }
        action()
    }

    private fun requestCustomRoleList() {
        // Deduplicates requests: nothing is sent while one is in flight or after the role type is
        // known. Several quick taps therefore queue several checks but send one request.
        if (customRoleLoading || isCustomRole != null) return
        customRoleLoading = true
        viewModel.customRoleList()
    }

    private fun flushCustomRolePendingChecks() {
        if (customRolePendingChecks.isEmpty()) return
        // Copied and cleared before running, so any check queued during the flush stays for the
        // next reply instead of changing the list being iterated.
        val checks = customRolePendingChecks.toList()
        customRolePendingChecks.clear()
        checks.forEach { it.invoke() }
    }
    
    /**
     * 消费待处理的 TAB
     */
    private fun consumePendingTab() {
        // Reset before use, so a later moments reply does not switch tabs again. Only the Friend
        // tab notifies the tab listener.
        val pending = pendingTabPosition
        pendingTabPosition = -1
        if (pending < 0) return
        if (pending == TAB_FRIEND && isCustomRole == true) {
            selectTab(TAB_INFO)
            return
        }
        selectTab(pending)
        if (pending == TAB_FRIEND) {
            onTabSelectedListener?.invoke(TAB_FRIEND)
        }
    }
    
    /**
     * 朋友圈入口点击时的派发逻辑：未选中时直接选中朋友圈 Tab。
     */
    private fun checkFriendUnlockAndSelect() {
        // Switches and notifies only when the Friend tab is not already showing.
        if (currentTab != TAB_FRIEND) {
            selectTab(TAB_FRIEND)
            onTabSelectedListener?.invoke(TAB_FRIEND)
        }
    }
    
    /**
     * FriendFragment 邀请按钮点击回调
     * - 已邀请过：跳转朋友圈二级页（FriendActivity）
     * - 未邀请：开始邀请流程
     */
    private fun onFriendInviteClicked() {
        // Once invited, the button opens FriendActivity with the id, name and avatar, using empty
        // strings for name and avatar when they are missing.
        if (friendInvited) {
            //跳转二级页面
            val intent = Intent(this, FriendActivity::class.java)
            intent.putExtra("aiId", aiAdConfigId)
            intent.putExtra("aiName", aIDetailsData?.aiName ?: "")
            intent.putExtra("avatarUrl", aIDetailsData?.avatar ?: "")
            startActivity(intent)
        } else {
            startMomentInvite()
        }
    }

    private fun startMomentInvite() {
        // A non-numeric, zero or negative role id shows the toast and stops before the invite flow
        // starts.
        val aiId = aiAdConfigId.toLongOrNull() ?: 0L
        if (aiId <= 0L) {
            ToastUtil.showMessage("角色信息异常，请稍后再试")
            return
        }
        momentInviteFlow.startInvite(aiId, aIDetailsData?.aiName ?: "", aIDetailsData?.avatar)
    }

    
    /**
     * 显示加入后宫对话框
     */
    private fun showAddHaremDialog() {
        // The join request uses the grant's operationId and its resourceId, falling back to
        // aiAdConfigId when resourceId is blank.
        unlockFlow.unlock(V5UnlockPoint.AI_V5_HAREM_ENTER_PALACE_UNLOCK.code,
            aiAdConfigId.toIntOrNull(), aiAdConfigId,
            V5UnlockPoint.AI_V5_HAREM_ENTER_PALACE_UNLOCK.title,
            V5UnlockPoint.AI_V5_HAREM_ENTER_PALACE_UNLOCK.desc,
            AdTrigger.AI_ROLE_CENTER_ADD_HAREM_UNLOCK.value) { grant ->
            viewModel.haremJoin(aiAdConfigId, grant.operationId, grant.resourceId.ifBlank { aiAdConfigId })
        }
    }
    
    /**
     * 显示解锁朋友圈对话框
     */
    private fun showUnlockFriendDialog() {
        // VIP users unlock at once with a fresh group id. Others get a dialog whose ad count comes
        // from the "MOMENTS" unlock config, defaulting to 1.
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
        // VIP 直接解锁
        if (App.isVIP()) {
            viewModel.momentsUnlock(aiAdConfigId, adGroupId)
            return
        }
        val tipDialog: TipDialog2
        tipDialog = TipDialog2(
            this, "是否解锁朋友圈",
            "完成观看任务，即可解锁朋友圈", AppDataManager.getUnlockConfigByCode("MOMENTS")?.adCount ?: 1
        )
        tipDialog.setTipListener(object : TipDialog2.TipListener {
            override fun completeLookAds(groupId: String) {
                // 看广告回调：解锁朋友圈
                viewModel.momentsUnlock(aiAdConfigId, groupId)
            }

            override fun close() {
                AdShowManager.showIntersAd(
                    this@RoleCenterActivity,
                    object : IntersAdStateDelegate(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value) {},
                    App.isVIP()
                )
            }

            override fun lookAds(groupId: String) {
                // The reward flag is ignored: each reward logs an event and advances the dialog's
                // watched-ad count by one.
                val onReward: (Boolean) -> Unit = { _ ->
                    viewModel.behaviorAdd(BehaviorTrigger.AI_FRIEND_EVENT.value,
                        "other",
                        "userClick",
                        "精选页",
                        BehaviorTrigger.AI_FRIEND_EVENT.desc,
                        BehaviorTrigger.AI_FRIEND_EVENT.desc,
                        "朋友圈解锁成功"+aiAdConfigId + "-" + aIDetailsData?.aiName,
                        "启动页",
                        ""
                    )
                    tipDialog.lookAdsAdd()
                }
                // Passes false where the other ad calls pass App.isVIP().
                AdShowManager.showRewardAd(
                    this@RoleCenterActivity,
                    object : RewardAdStateDelegate(adsViewModel, AdTrigger.AI_ROLE_CENTER_FRIEND_UNLOCK.value,
                        groupId, false, 0, loadingDialog, onReward) {},
                    false
                )
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    this@RoleCenterActivity,
                    nativeAdView!!,
                    object : NativeAdStateDelegate(adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {},
                    App.isVIP()
                )
            }

        })
        tipDialog.show()
    }

    /**
     * 显示扩容宫殿对话框，解锁后调用 haremExpand
     */
    private fun showAddPalaceDialog() {
        // Palace expansion is not tied to a role, so the numeric id is null and the unlock point
        // code stands as the resource key.
        unlockFlow.unlock(V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK.code,
            null, V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK.code,
            V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK.title,
            V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK.desc,
            AdTrigger.AI_ROLE_CENTER_ADD_PALACE_UNLOCK.value) { grant ->
            viewModel.haremExpand(grant.operationId, grant.resourceId)
        }
    }
    
    /**
     * 显示更多对话框
     * @param isCustomRole 是否自建角色
     */
    private fun showMoreDialog(isCustomRole: Boolean) {
        // isCustomRole picks the menu variant; the edit, delete and clear-memory entries are meant
        // for custom roles.
        val roleMoreDialog = RoleMoreDialog(this, isCustomRole).apply {
            setTipListener(object : RoleMoreDialog.TipListener {
                override fun share() {
                    // 分享角色信息到文本，系统分享面板唤出
                    val aiName = aIDetailsData?.aiName ?: "TA"
                    val sb = StringBuilder()
                    sb.append("来和我一起跟").append(aiName).append("聊天吧！")
                    if (!aIDetailsData?.introduction.isNullOrEmpty()) {
                        sb.append("\n").append(aIDetailsData?.introduction)
                    }
                    sb.append("\n——来自「AI聊天」")
                    val content = sb.toString()
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, content)
                        putExtra(Intent.EXTRA_SUBJECT, "推荐一个超有趣的AI角色")
                    }
                    startActivity(Intent.createChooser(intent, "分享到"))
                }

                override fun report() {
                    // Report goes to online customer service rather than a dedicated endpoint.
                    CustomerUtils.onLineCustomer(this@RoleCenterActivity)
                }

                override fun feedback() {
                    // 弹出反馈对话框
                    FeedbackDialog(this@RoleCenterActivity).apply {
                        // Submits the feedback text; success shows a toast through
                        // submitUserFeedbackResult.
                        setTipListener(RoleCenterFeedbackListener(this@RoleCenterActivity))
                    }.show()
                }
                // Delete runs in three steps: unlock, confirm dialog, then the delete request. The
                // customRoleDeleteResult observer closes the page.
                override fun delete() {
                    //自建角色  删除角色
                    val code = V5UnlockPoint.AI_V5_CUSTOM_ROLE_DELETE.code
                    unlockFlow.unlock(code, aiAdConfigId.toIntOrNull() ?: 0, aiAdConfigId) { grant ->
                        showConfirmDialog(
                            title = "是否要删除?",
                            content = "删除后人物设定和关系信息将无法恢复，\n你将无法和Ta继续聊天",
                            confirmText = "确认删除"
                        ) {
                            viewModel.customRoleDelete(aiAdConfigId, grant.operationId, grant.resourceId.ifBlank { aiAdConfigId })
                        }
                    }
                }

                override fun edit() {
                    // 自建角色，打开编辑页
                    val code = V5UnlockPoint.AI_V5_CUSTOM_ROLE_EDIT.code
                    // Edit opens CreateRoleActivity through editRoleLauncher, passing the grant so
                    // the edit page can use it; its result returns to the launcher callback.
                    unlockFlow.unlock(code, aiAdConfigId.toIntOrNull() ?: 0, aiAdConfigId) { grant ->
                        editRoleLauncher.launch(Intent(this@RoleCenterActivity, CreateRoleActivity::class.java).apply {
                            putExtra("extra_role_id", aiAdConfigId)
                            putExtra("extra_operation_id", grant.operationId)
                            putExtra("extra_resource_id", grant.resourceId.ifBlank { aiAdConfigId })
                        })
                    }
                }
                override fun clearMemory() {
                    // 自建角色，清除聊天记忆
                    val code = V5UnlockPoint.AI_V5_CUSTOM_ROLE_CLEAR_MEMORY.code
                    // Same unlock-then-confirm order as delete; the success observer only sets the
                    // result and toasts.
                    unlockFlow.unlock(code, aiAdConfigId.toIntOrNull() ?: 0, aiAdConfigId) { grant ->
                        showConfirmDialog(
                        title = "是否要清除和当前角色的聊天内容",
                        content = "清除聊天内容后将无法恢复",
                        confirmText = "确认清除"
                    ){
                            viewModel.customRoleClearMemory(aiAdConfigId, grant.operationId, grant.resourceId.ifBlank { aiAdConfigId })
                        }
                    }
                }

                override fun close() {
                    // Closing the menu requests an interstitial with the user's VIP flag.
                    AdShowManager.showIntersAd(
                        this@RoleCenterActivity,
                        object : IntersAdStateDelegate(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value) {},
                        App.isVIP()
                    )
                }

            })
        }
        roleMoreDialog.show()
    }

    /**
     * 显示确认对话框
     * @param title 标题文本
     * @param content 内容描述
     * @param confirmText 确认按钮文本
     * @param onConfirm 确认回调
     */
    private fun showConfirmDialog(title: String, content: String, confirmText: String, onConfirm: () -> Unit) {
        // TipDialog3 takes content, button text and title in that order, which is not the
        // parameter order of this method.
        TipDialog3(this, content, confirmText, title).apply {
            setTipListener(object : TipDialog3.TipListener {
                override fun confirm() {
                    // The action runs only on the dialog's confirm; TipDialog3 has no close callback.
                    onConfirm()
                }

                override fun showNativeAdView(nativeAdView: FrameLayout?) {
                    // If no ad container is provided, no native ad is requested.
                    val adView = nativeAdView ?: return
                    AdShowManager.showNativeAd(
                        this@RoleCenterActivity,
                        adView,
                        object : NativeAdStateDelegate(adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {},
                        App.isVIP()
                    )
                }

            })
        }.show()
    }

}
