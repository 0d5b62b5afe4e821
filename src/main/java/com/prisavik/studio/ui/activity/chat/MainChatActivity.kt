/*
 * Runs the chat screen for a single character. initData and onResume send requests through
 * ChatViewModel, and the observers in initObserver write each result into shared state: the
 * messages list shown by MainChatAdapter, the sending flag, the cached gift config, the mode data
 * and the timers. Sending text, transfers, gifts, punishment games, dress changes, the harem, mode
 * unlocks and the love record card all go through V5UnlockManager or a reward ad before the view
 * model is called. Actions that need the custom-role check wait in a queue until the custom role
 * list answers. A companion timer on the main-thread handler counts seconds toward an intimacy
 * reward and pauses after 60 s without a sent message.
 */
package com.prisavik.studio.ui.activity.chat

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ExoPlayer
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.constants.SpConstants
import com.prisavik.studio.common.extensions.dpToPx
import com.prisavik.studio.common.utils.AlbumSaver
import com.prisavik.studio.common.utils.ChatBgmPlayer
import com.prisavik.studio.common.utils.CustomerUtils
import com.prisavik.studio.common.utils.ExoPlayerCacheUtil
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.IntimacyConfigUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.ChatModeUnlockData
import com.prisavik.studio.data.model.remote.chat.ChatSettingsData
import com.prisavik.studio.data.model.remote.chat.LoveRecordGenerateData
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.data.model.remote.system.GiftConfigData
import com.prisavik.studio.data.model.remote.system.GiftData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityMainChatBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.activity.RankingActivity
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.activity.VipPayActivity
import com.prisavik.studio.ui.activity.harem.HaremGameListActivity
import com.prisavik.studio.ui.activity.role.ChangeNameActivity
import com.prisavik.studio.ui.activity.role.RoleCenterActivity
import com.prisavik.studio.ui.adapter.CurrencyPackageBean
import com.prisavik.studio.ui.adapter.chat.InspirationSuggestionAdapter
import com.prisavik.studio.ui.adapter.chat.MainChatAdapter
import com.prisavik.studio.ui.dialog.ArrearsNoticeDialog
import com.prisavik.studio.ui.dialog.ChatPictureDialog
import com.prisavik.studio.ui.dialog.ChatUnlockDialog
import com.prisavik.studio.ui.dialog.GiftPlayDialog
import com.prisavik.studio.ui.dialog.InsufficientAmountDialog
import com.prisavik.studio.ui.dialog.PurchaseCurrencyDialog
import com.prisavik.studio.ui.dialog.TipDialog3
import com.prisavik.studio.ui.dialog.VipTipDialog
import com.prisavik.studio.ui.dialog.chat.AginUnlockDialog
import com.prisavik.studio.ui.dialog.chat.ChangeClothesDialog
import com.prisavik.studio.ui.dialog.chat.ChangeModelDialog
import com.prisavik.studio.ui.dialog.chat.ChatGiftDialog
import com.prisavik.studio.ui.dialog.chat.ChatInteractionDialog
import com.prisavik.studio.ui.dialog.chat.ChatModelGuideDialog
import com.prisavik.studio.ui.dialog.chat.IntimacyExplanationDialog
import com.prisavik.studio.ui.dialog.chat.LoveRecordCardDialog
import com.prisavik.studio.ui.dialog.chat.LoveRecordDialog
import com.prisavik.studio.ui.dialog.handleChatPictureClick
import com.prisavik.studio.ui.dialog.home.UnlockDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.chat.ChatViewModel
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Request code for the storage permission asked for before saving a love record layout on pre-Q
 * devices. onRequestPermissionsResult matches this value before it saves pendingSaveLayout.
 */
private const val LOVE_RECORD_PERMISSION_REQUEST_CODE = 0x3E9

/**
 * AI聊天
 */
class MainChatActivity : BaseActivity<ActivityMainChatBinding, ChatViewModel>() {
    private val TAG = "MainChatActivity"

    /** 聊天记录集合 */
    private var messages = mutableListOf<MessageListRequest>()

    /**
     * Built by the characterDetailResult observer and read when getAiHistoryInfoResult rebuilds
     * the list as the "details" bubble. It stays empty until character details arrive.
     */
    private var roleDetails = "" //角色详情

    /**
     * Role identifier read from the intent extra "aiAdConfigId" in initData. Most view model calls
     * take it as a string, and the others parse it with toIntOrNull or toLongOrNull, which gives 0
     * for a non-numeric value. It is also matched against the ids in the custom role list.
     */
    internal var aiAdConfigId: String = ""

    /** 角色详情数据 */
    internal var aIDetailsData: AIDetailsData? = null
    /**
     * The latest user bubble built in sendMessageDirectly. It is written only there, and then
     * appended to messages.
     */
    private var message: MessageListRequest? = null

    /** 聊天设置 */
    private var chatSettings: ChatSettingsData? = null
    /**
     * Set when the settings screen is launched. The next onResume clears it and asks for chat
     * settings a second time.
     */
    private var chatSettingsDirty = false

    /** 模式切换弹窗 */
    internal var changeModelDialog: ChangeModelDialog? = null
    /**
     * Created in initData. Every use is null-safe. Each list change calls setData(messages)
     * followed by notifyDataSetChanged, or notifyDataSetChanged alone after an in-place edit.
     */
    private var mainChatAdapter: MainChatAdapter? = null
    /**
     * The pending call that pauses the online timer. startInactivityTimer replaces it, and it is
     * cancelled when a cycle completes, restarts or stops.
     */
    private var inactivityRunnable: Runnable? = null

    /** 聊天模式解锁数据 */
    private var chatModeUnlockData: ChatModeUnlockData? = null

    /** 灵感推荐回复列表 Adapter */
    private var inspirationAdapter: InspirationSuggestionAdapter? = null

    // 新手引导点击范围
    private var guideHoleRect: RectF? = null
    /**
     * Set together with isTimerReceive when the online reward is claimed. The aiIntimacyAdd
     * observer clears it and shows AginUnlockDialog with the intimacy gained, so send_message
     * results never open that dialog.
     */
    private var isRewardUp = false // 广告是否看完

    /** 是否正在发送消息 */
    private var sending = false
    /**
     * Counts the sends made during this activity instance. From the third send onward
     * (GUIDE_SEND_COUNT), every send tries showChatModelGuideDialogOnce, which shows the guide at
     * most once per day.
     */
    private var sentMessageCount = 0
    /**
     * Resolved lazily from App and passed into every reward-ad delegate built here.
     */
    internal val adsViewModel: AdsViewModel by lazy { App.adsViewModel }

    /**
     * Only RESULT_OK is handled, and the extras are checked in order. A deleted role closes this
     * screen. Cleared memory trims the local history. Any other OK result reloads the AI config,
     * which runs the details → history chain again.
     */
    private val roleCenterLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                if (result.data?.getBooleanExtra("extra_role_deleted", false) == true) {
                    finish()
                } else if (result.data?.getBooleanExtra(
                        "extra_memory_cleared", false
                    ) == true
                ) {
                    clearLocalHistory()
                } else {
                    viewModel.getAiAdConfig(aiAdConfigId)
                }
            }
        }

    /**
     * Only the memory-cleared flag is acted on here. The settings themselves are fetched again in
     * onResume, through chatSettingsDirty.
     */
    private val chatSettingLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                if (result.data?.getBooleanExtra(
                        "extra_memory_cleared", false
                    ) == true
                ) {
                    clearLocalHistory()
                }
            }
        }

    /** 启动转账 Activity */
    private val transferLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // A missing extra or missing data gives an amount of 0.0. The remark may be null.
                val transferAmount = result.data?.getDoubleExtra("transferAmount", 0.0) ?: 0.0
                val transferRemark = result.data?.getStringExtra("transferRemark")

                // roleId is 0 while details are not loaded. aiRoleId turns any non-positive id
                // into null for the unlock call, but aiTransfer still receives the raw roleId.
                val roleId = aIDetailsData?.id ?: 0
                val aiRoleId = roleId.takeIf { it > 0 }
                // The trailing lambda receives the unlock result. Inside it, the user transfer
                // bubble (content_type 2, room price 0) is appended locally before the server
                // call, and the unlock result is handed on to aiTransfer.
                V5UnlockManager.unlock(
                    this,
                    V5UnlockPoint.AI_V5_TRANSFER,
                    aiRoleId,
                    aiRoleId?.toString(),
                    AdTrigger.AI_MAIN_CHAT_TRANSFER_UNLOCK.value
                ) { unlock ->
                    messages.add(
                        MessageListRequest(
                            role = "user",
                            voiceUrl = "",
                            content_type = 2,
                            transfer_amount = transferAmount,
                            transfer_remark = transferRemark,
                            chat_room_price = 0
                        )
                    )
                    mainChatAdapter?.setData(messages)
                    mainChatAdapter?.notifyDataSetChanged()
                    // The list was just appended to, so the index is at least 0.
                    binding.recyclerView.scrollToPosition(messages.size - 1)
                    // aiTransfer runs in lifecycleScope, so the call is tied to this activity's
                    // lifecycle.
                    lifecycleScope.launch {
                        viewModel.aiTransfer(roleId, transferAmount, transferRemark, unlock)
                    }
                }
            }
        }

    /**
     * Tabs 2 and 3 are the ones that callers use for the private album and moments. Only those two
     * pass through the custom-role gate. Any other tab opens at once.
     */
    private fun openRoleCenter(tabPosition: Int = 0) {
        // Only the custom-role tabs need the custom-role check
        if (tabPosition != 2 && tabPosition != 3) {
            launchRoleCenter(tabPosition)
            return
        }
        runIfCustomRoleSupported {
            launchRoleCenter(tabPosition)
        }
    }

    /**
     * The role id goes out twice, under "aiAdConfigId" and "extra_from_chat_role_id". The result
     * comes back to roleCenterLauncher.
     */
    private fun launchRoleCenter(tabPosition: Int) {
        roleCenterLauncher.launch(
            Intent(this, RoleCenterActivity::class.java).apply {
                putExtra("aiAdConfigId", aiAdConfigId)
                putExtra("extra_tab_position", tabPosition)
                putExtra("extra_from_chat_role_id", aiAdConfigId)
            }
        )
    }

    /**
     * Started with startActivity rather than roleCenterLauncher, so a role deletion or memory
     * clear made from this entry is not seen by this screen.
     */
    private fun openFriendMoments() {
        runIfCustomRoleSupported {
            startActivity(
                Intent(this, RoleCenterActivity::class.java).apply {
                    putExtra("aiAdConfigId", aiAdConfigId)
                    putExtra("extra_from_main_chat", true)
                    putExtra("extra_tab_position", 3)
                }
            )
        }
    }

    /**
     * Passes the loaded role id, or 0 when details have not arrived yet.
     */
    private fun openGroupPhoto() {
        runIfCustomRoleSupported {
            startActivity(
                Intent(this, GroupPhotoActivity::class.java).apply {
                    putExtra("extra_ai_role_id", aIDetailsData?.id ?: 0)
                }
            )
        }
    }

    private fun startAddHarem() {
        runIfCustomRoleSupported {
            val data = aIDetailsData
            // The join check runs unless loaded details say the role is already in the harem;
            // only then are the toast and the harem list shown directly.
            if (data?.joinedHarem != true) {
                // The answer arrives in haremCheckJoinResult. That observer either opens the
                // palace, starts the palace expansion unlock or starts the join unlock.
                viewModel.haremCheckJoin(aiAdConfigId)
            } else {
                ToastUtil.showMessage("已在后宫中")
                openHaremPalace()
            }
        }
    }

    private fun openHaremPalace() {
        // Falls back from the details id to aiAdConfigId parsed as an Int, then to 0. With no
        // details and aiAdConfigId "57" the result is 57. With "abc" it is 0.
        val roleId = aIDetailsData?.id ?: (aiAdConfigId.toIntOrNull() ?: 0)
        val roleName = aIDetailsData?.aiName
        val roleAvatar = aIDetailsData?.avatar
        HaremGameListActivity.start(this, roleId, roleName, roleAvatar)
    }


    /**
     * Keeps everything up to and including the last "system" or "details" bubble and drops the
     * rest. For [system, details, user, assistant] the index is 1, so indices 2 and 3 are removed.
     * With no such bubble the index is -1 and the whole list is cleared.
     */
    private fun clearLocalHistory() {
        val lastSystemIndex = messages.indexOfLast { it?.role == "system" || it?.role == "details" }
        // When the header bubble is already last, nothing is removed and the adapter is not
        // notified.
        if (lastSystemIndex + 1 < messages.size) {
            messages.subList(lastSystemIndex + 1, messages.size).clear()
            mainChatAdapter?.notifyDataSetChanged()
            if (!messages.isEmpty()) binding.recyclerView.scrollToPosition(messages.size - 1)
        }
    }

    /**
     * Removes only a trailing "user" bubble, which is the optimistic one appended by
     * sendMessageDirectly or the transfer flow. When an assistant bubble is last, nothing is
     * removed, but the adapter is still refreshed and scrolled.
     */
    private fun rollbackPendingUserMessage() {
        if (!messages.isEmpty() && messages.lastOrNull()?.role == "user") {
            messages.removeAt(messages.size - 1)
        }
        mainChatAdapter?.setData(messages)
        mainChatAdapter?.notifyDataSetChanged()
        if (!messages.isEmpty()) binding.recyclerView.scrollToPosition(messages.size - 1)
    }

    /** 拿到聊天模式后是否弹出模式切换弹窗 */
    private var pendingShowChangeModel = false

    /** 解锁返回后待选中的模式，0 表示无 */
    private var pendingUnlockMode = 0

    /** 礼物配置列表 */
    private var giftConfigList: GiftConfigData? = null

    /** 对话次数解锁弹窗 */
    private var unlockDialog: UnlockDialog? = null

    /**
     * Kept so a second tap does not stack a second dialog. onActivityResult and onDestroy dismiss
     * it and set it to null.
     */
    private var purchaseCurrencyDialog: PurchaseCurrencyDialog? = null
    /**
     * Held so the select callback can call dismissForSelect on the dialog that raised it.
     */
    private var changeClothesDialog: ChangeClothesDialog? = null
    /**
     * Player for a video background. It is released before each new background and in onDestroy,
     * so at most one exists.
     */
    private var exoPlayer: ExoPlayer? = null

    /** 语音播放器 */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * The layout waiting for the storage permission result. It is cleared only when the permission
     * is granted.
     */
    private var pendingSaveLayout: RelativeLayout? = null

    // 主界面背景音乐 URL
    private var chatBgmUrl: String? = null

    // 当前正在播放语音的消息 ID
    private var currentPlayingMsgId: String? = null

    // 是否为自建角色: null=未知(未请求或请求中), true=是自建角色, false=不是自建角色
    private var isCustomRole: Boolean? = null

    /** 自定义角色列表接口拉取中标识 */
    private var customRoleLoading = false
    /**
     * Each entry calls runIfCustomRoleSupported again. After a flush, the action runs, or the
     * not-open toast shows, according to the answer that has just arrived.
     */
    private val customRolePendingActions = mutableListOf<() -> Unit>()

    /**
     * Becomes true once the elapsed seconds reach the total. It gates the claim tap and stops the
     * inactivity pause and its reset.
     */
    private var isTimerCompleted = false // 倒计时是否完成
    /**
     * Set by the claim tap. The aiIntimacyAdd observer uses it to reset the bar and start the next
     * cycle, or hide the bar when undoneCount is 0.
     */
    private var isTimerReceive = false // 是否领取倒计时奖励
    private var timerRunnable: Runnable? = null
    /**
     * companionSingleDuration is given in minutes, so 5 becomes 300 seconds.
     */
    private var timerTotalSeconds = 0
    /**
     * True while the tick runnable is removed after 60 s of inactivity. The elapsed seconds are
     * kept so that counting resumes from the same point.
     */
    private var isTimerPaused = false // 暂停状态
    /**
     * Counts the ticks of the current cycle. It goes back to 0 when setOnLineTimer or
     * startTimerCycle runs.
     */
    private var timerElapsedSeconds = 0 // 已计时秒数

    /**
     * Bound to the main looper, so the timer ticks and the inactivity pause touch views on the UI
     * thread. stopOnlineTimer removes both runnables.
     */
    private val handler = Handler(Looper.getMainLooper())


    /**
     * 执行自建角色相关操作前先检查：
     * - null: 异步请求自建角色状态
     * - true: 是自建角色，拦截并提示功能未开放
     * - false: 不是自建角色，执行操作
     */
    private fun runIfCustomRoleSupported(action: () -> Unit) {
        // null means the check has not finished yet, true blocks the action with a toast, and
        // false runs it at once.
        when (isCustomRole) {
            null -> {
                // Wraps the call in another runIfCustomRoleSupported rather than queuing the
                // action itself, so the answer that arrives decides the outcome.
                customRolePendingActions.add { runIfCustomRoleSupported(action) }
                requestCustomRoleListIfNeeded()
            }

            true -> ToastUtil.showMessage(CUSTOM_ROLE_FEATURE_NOT_OPEN_TIP)
            false -> action()
        }
    }

    /**
     * Skips the request while one is in flight or once an answer is known, so the list is fetched
     * at most once per successful answer.
     */
    private fun requestCustomRoleListIfNeeded() {
        if (customRoleLoading || isCustomRole != null) return
        customRoleLoading = true
        viewModel.customRoleList()
    }

    /**
     * Copies the queue before clearing it, so any entry added while the actions run does not
     * disturb the loop.
     */
    private fun flushCustomRolePendingActions() {
        if (customRolePendingActions.isEmpty()) return
        val actions = customRolePendingActions.toList()
        customRolePendingActions.clear()
        actions.forEach { it() }
    }

    companion object {
        private const val REQUEST_CODE_STORAGE_PERMISSION = 1001
        private const val CUSTOM_ROLE_FEATURE_NOT_OPEN_TIP = "自建角色该功能未开放，敬请期待~"
        /**
         * The number of sends after which the mode guide dialog may appear.
         */
        private const val GUIDE_SEND_COUNT = 3
    }
    /**
     * Supplies the binding that BaseActivity exposes as binding.
     */
    override fun getViewBinding(): ActivityMainChatBinding {
        return ActivityMainChatBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<ChatViewModel> {
        return ChatViewModel::class.java
    }

    /**
     * A null URL becomes an empty string. The choice depends only on a case-insensitive ".mp4"
     * suffix, so "bg.MP4" plays as video and anything else loads through Glide.
     */
    private fun loadBackground(url: String?) {
        val safeUrl = url ?: ""
        if (safeUrl.endsWith(".mp4", ignoreCase = true)) {
            binding.img.visibility = View.GONE
            binding.videoView.visibility = View.VISIBLE
            // Releases the old player before building a new one, so two players never share
            // videoView.
            releaseVideoPlayer()
            // On a playback error, the error callback releases the player, shows the image view
            // and loads the same URL with Glide.
            exoPlayer = ExoPlayerCacheUtil.buildCachedPlayer(this, safeUrl) { error ->
                LogUtil.e(TAG, "Video playback error: ${error.message}")
                releaseVideoPlayer()
                binding.img.visibility = View.VISIBLE
                binding.videoView.visibility = View.GONE
                GlideUtil.loadImage(this, safeUrl, binding.img)
            }
            binding.videoView.player = exoPlayer
        } else {
            binding.img.visibility = View.VISIBLE
            binding.videoView.visibility = View.GONE
            releaseVideoPlayer()
            GlideUtil.loadImage(this, safeUrl, binding.img)
        }
    }

    /**
     * Also detaches the view from the player, so videoView holds no reference to the released
     * instance.
     */
    private fun releaseVideoPlayer() {
        ExoPlayerCacheUtil.releasePlayer(exoPlayer)
        exoPlayer = null
        binding.videoView.player = null
    }

    /**
     * Calls stop only while playing, then reset and release. mediaPlayer is set to null so the
     * isPlaying check in onPlayVoiceClick sees that no player exists.
     */
    private fun releaseMediaPlayer() {
        mediaPlayer?.apply {
            if (isPlaying) stop()
            reset()
            release()
        }
        mediaPlayer = null
    }

    /**
     * 初始化 ViewModel 观察者
     */
    override fun initObserver() {
        super.initObserver()

        // 自定义角色列表结果：
        // 1) 命中当前 aiAdConfigId 才标记为自定义角色；
        // 2) 回填后统一 flush 挂起动作。
        viewModel.customRoleListResult.observe(this) { list ->
            isCustomRole = list.any { it.id == aiAdConfigId }
            customRoleLoading = false
            flushCustomRolePendingActions()
        }
        // A failed request is treated as "not custom", so queued actions run instead of waiting
        // forever.
        viewModel.customRoleListError.observe(this) {
            isCustomRole = false
            customRoleLoading = false
            flushCustomRolePendingActions()
        }

        // 初始化 获取AI详情 监听器
        viewModel.getAiAdConfigResult.observe(this) { data ->
            Log.d(TAG, "getAiAdConfigResult: $data" + "-----" + AppDataManager.intimacyConfigData)
            // aIDetailsData must be set before loadGiftConfigFromCache, because the cache key is
            // built from its id.
            aIDetailsData = data
            loadGiftConfigFromCache()
            // The stage level is used only for the log line below.
            val intimacyLevel = IntimacyConfigUtil.getCurrentStageLevel(data.intimacyValue)
            binding.intimacyTv.text =
                IntimacyConfigUtil.getIntimacyConfig(data.intimacyValue)?.name + ":  " + data.intimacyValue

            // 设置进度条
            val nextStage = IntimacyConfigUtil.getNextStage(data.intimacyValue)
            // The bar's max is the next stage's threshold. At the top stage getNextStage gives
            // nothing, and the bar keeps its previous max and progress.
            nextStage?.threshold?.let {
                binding.intimacyProgressBar.max = it.toInt()
                binding.intimacyProgressBar.setProgress(data.intimacyValue, true)
            }

            LogUtil.d("ChatActivity", "currentIntimacyLevel: $intimacyLevel")

            // This starts the load chain. characterDetailResult requests the history, setData
            // fills the header, and chatModeGet caches the current mode for the mode dialog.
            viewModel.characterDetail(aiAdConfigId)
            setData()
            viewModel.chatModeGet(aiAdConfigId.toIntOrNull() ?: 0)

            viewModel.behaviorAdd(
                BehaviorTrigger.AI_INTO_MAINCHAT.value,
                "other",
                "UserInto",
                "单人聊天页",
                BehaviorTrigger.AI_INTO_MAINCHAT.desc,
                BehaviorTrigger.AI_INTO_MAINCHAT.desc,
                "${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
        }
        // 初始化 获取角色详情 监听器
        viewModel.characterDetailResult.observe(this) { data ->
            viewModel.singleChatHistory(1, 20,aiAdConfigId,aIDetailsData?.openingRemarks)
            // 角色详情说明
            val infoLines = mutableListOf<String>()
            // Each line is added only for a non-blank value, so a role with no details gives an
            // empty roleDetails.
            data.height?.takeIf { it.isNotBlank() }?.let { infoLines.add("身高：${it} cm") }
            data.age?.takeIf { it.isNotBlank() }?.let { infoLines.add("年龄：${it} 岁") }
            // Only the measurements that are present are joined with "-". Bust "90", a blank waist
            // and hip "88" give "90-88".
            listOfNotNull(
                data.bust?.takeIf { it.isNotBlank() },
                data.waist?.takeIf { it.isNotBlank() },
                data.hip?.takeIf { it.isNotBlank() }
            ).takeIf { it.isNotEmpty() }?.let { infoLines.add("三围：${it.joinToString("-")}") }
            data.introduction?.takeIf { it.isNotBlank() }?.let { infoLines.add("简介：${it}") }
            // The lines are joined by newlines into the text of the "details" bubble.
            roleDetails = infoLines.joinToString("\n")
        }
        // 初始化 完成任务增加好感度 监听器
        viewModel.intimacyBoostByAdResult.observe(this) { data ->
            Log.d(TAG, "intimacyBoostByAdResult: $data")
            IntimacyConfigUtil.getCurrentStageLevel(data.currentIntimacy)
            binding.intimacyTv.text =
                IntimacyConfigUtil.getIntimacyConfig(data.currentIntimacy)?.name + ":  " + data.currentIntimacy

            // 设置进度条
            val nextStage = IntimacyConfigUtil.getNextStage(data.currentIntimacy)
            nextStage?.threshold?.let {
                binding.intimacyProgressBar.max = it.toInt()
                binding.intimacyProgressBar.setProgress(data.currentIntimacy, true)
            }

            // Keeps the cached details in step, so later stage checks such as onClickChangeName
            // use the new value.
            aIDetailsData?.intimacyValue = data.currentIntimacy
        }
        // 初始化 增加好感度 监听器
        viewModel.aiIntimacyAddResult.observe(this) { data ->
            Log.d(TAG, "aiIntimacyAddResult: $data")
            // Copies undoneCount into the shared config held by AppDataManager, for any reader
            // outside this screen.
            AppDataManager.intimacyConfigData?.apply {
                undoneCount = data.undoneCount
            }
            // Keeps the cached details in step with the server's intimacy value after the add.
            aIDetailsData?.intimacyValue = data.intimacyAfter

            // True only after a claim on a completed cycle, so results for send_message do not
            // reset the timer.
            if (isTimerCompleted && isTimerReceive) {
                // 重置
                isTimerReceive = false
                // The bar uses a 0–10000 scale, so 10000 means full.
                binding.progressBar.progress = 10000
                // An undoneCount of 0 means no claims remain, so the bar is hidden. Otherwise a
                // fresh cycle starts counting from zero.
                if (data.undoneCount == 0) {
                    binding.progressBarTv.text = "已领取"
                    binding.progressBarLl.visibility = View.GONE
                } else {
                    binding.progressBarTv.text = "陪伴"
                    binding.progressBarLl.visibility = View.VISIBLE
                    startTimerCycle()
                }
            }

            // isRewardUp is set only by the claim tap, so this dialog follows the online reward
            // and never an ordinary send.
            if (isRewardUp) {
                isRewardUp = false
                // 显示看完广告解锁对话框
                val num = data.intimacyAdd.toString()
                showAginUnlockDialog(num)
            }
        }
        // 初始化 获取未完成任务数 监听器
        viewModel.getUndoneCountResult.observe(this) { data ->
            if (data.undoneCount == 0) {
                // With nothing left to claim, the bar is filled and hidden and no timer starts.
                // Otherwise setOnLineTimer starts one if the config allows it.
                binding.progressBar.max = 10000
                binding.progressBar.progress = 10000
                binding.progressBarTv.text = "已领取"
                binding.progressBarLl.visibility = View.GONE
            } else {
                binding.progressBarLl.visibility = View.VISIBLE
                setOnLineTimer()
            }
        }

        viewModel.singleChatResult.observe(this) { data ->
            Log.d(TAG, "singleChatResult: $data")
            // messageType=2：刷新会话，不插入 assistant 气泡
            if (data.messageType == 2) {
                // This branch also clears sending, then reloads the whole history instead of
                // inserting a bubble.
                sending = false
                viewModel.singleChatHistory(1, 20, aiAdConfigId, aIDetailsData?.openingRemarks)
                return@observe
            }

            // msgId is taken from recordId. It later picks the bubble for text-to-speech and for
            // filling in a generated image by recordId.
            val newMessage = MessageListRequest(
                role = "assistant",
                content = data.content ?: "",
                msgId = data.recordId?.toString() ?: ""
            )
            // 最后一条为 assistant 消息时先移除
            val lastMessage = messages.lastOrNull()
            // A trailing assistant bubble is replaced rather than followed by a second one. After
            // a normal send the trailing bubble is the user's, so the reply is simply appended.
            if (lastMessage?.role == "assistant") {
                messages.removeAt(messages.size - 1)
            }
            messages.add(newMessage)
            mainChatAdapter?.setData(messages)
            mainChatAdapter?.notifyDataSetChanged()
            binding.recyclerView.scrollToPosition(messages.size - 1)
            // sending is cleared here, in the messageType 2 branch and in the apiException handler.
            sending = false

            // 调用增加好感度接口
            viewModel.aiIntimacyAdd(aiAdConfigId, "send_message")

            // 上报AI消息发送成功事件
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MESSAGE_SEND_SUCCESS.value,
                "other",
                "other",
                "聊天页",
                "消息发送成功",
                "",
                "",
                "首页",
                ""
            )
        }

        // 图片生成完成：填回占位气泡
        viewModel.imageGenerationCreateResult.observe(this) { data ->
            Log.d(TAG, "imageGenerationCreateResult: $data")
            // Closes the loading dialog that onChatPictureClick showed.
            dismissLoadingDialog()
            val imgUrl = data.imageUrl
            // With no image URL, only the loading dialog is closed.
            if (!imgUrl.isNullOrEmpty()) {
                // 在 messages 中更新 recordId 匹配的占位气泡 imageUrl
                val targetRecordId = data.recordId?.toString() ?: ""
                // Finds the bubble whose msgId equals recordId as a string. With no match the list
                // is unchanged, but the picture dialog is still shown.
                val idx = messages.indexOfFirst { it.msgId == targetRecordId }
                if (idx >= 0) {
                    // Replaces the element with a copy carrying the image URL, then refreshes the
                    // adapter.
                    messages[idx] = messages[idx].copy(imageUrl = imgUrl)
                    mainChatAdapter?.notifyDataSetChanged()
                }
                val dialog = ChatPictureDialog(this, imgUrl)
                dialog.show()
            }
        }

        viewModel.errorState.observe(this) {
            // Every error state closes the loading dialog.
            dismissLoadingDialog()
            // 等待弹出模式切换弹窗时请求失败，用已有的模式数据弹出
            if (pendingShowChangeModel) {
                pendingShowChangeModel = false
                // If the mode data is also null, the pending flag is cleared and no dialog
                // appears.
                chatModeUnlockData?.let { showChangeModelDialog(it) }
            }
        }
        // 初始化 获取用户AI历史信息 监听器
        viewModel.getAiHistoryInfoResult.observe(this) { data ->
            Log.d(TAG, "getAiHistoryInfoResult: $data")
            // Rebuilds the list from scratch. The system bubble comes first, and only when an
            // introduction exists. The details bubble always follows, then the records.
            messages.clear()
            // 如果有简介
            if (!TextUtils.isEmpty(aIDetailsData?.introduction)) {
                // The call-name line is added only when intimacy is at least stage 1's threshold
                // and a call name is set. With a threshold of 100 and a value of 150 it is added,
                // and with 80 it is not.
                val stage1Threshold = IntimacyConfigUtil.getStageByIndex(1)?.threshold
                val intimacyValue = aIDetailsData?.intimacyValue
                val exclusiveCallNameMsg =
                    if (intimacyValue != null && stage1Threshold != null && intimacyValue >= stage1Threshold && !TextUtils.isEmpty(aIDetailsData?.exclusiveCallName)
                    ) {
                        "你需要称呼我为：${aIDetailsData?.exclusiveCallName}"
                    } else {
                        ""
                    }
                val welcomeMessage = MessageListRequest(
                    role = "system",
                    content = (aIDetailsData?.introduction ?: "") + exclusiveCallNameMsg
                )
                messages.add(welcomeMessage)
            }
            // 加入角色详情聊天信息
            val roleMessage = MessageListRequest(
                role = "details",
                content = roleDetails
            )
            messages.add(roleMessage)

            // Records are reversed before they are appended, so the bubbles appear in the reverse
            // of the response order. One record can give a transfer bubble (type 3), a user
            // bubble, an assistant bubble, or a transfer and an assistant bubble together.
            data.records.reversed().forEach { record ->
                val isBQuestion = record.messageType == 2
                val isTransfer = record.messageType == 3
                val qContent = record.userQuestion?.trim() ?: ""
                val aContent = record.aiAnswer?.trim() ?: ""
                // Only the assistant bubble carries msgId, so voice playback and image matching
                // work on AI replies only.
                val msgId = record.id?.trim() ?: ""

                // ===== messageType=3 转账 =====
                if (isTransfer) {
                    val aiTransferMsg = MessageListRequest(
                        role = "assistant",
                        content = "",
                        messageType = 3,
                        transferAmount = record.transferAmount,
                        transferRemark = record.transferRemark,
                        transferReceiveStatus = record.transferReceiveStatus
                    )
                    messages.add(aiTransferMsg)
                }

                // ===== 消息块1：用户问题 =====
                if ((qContent.isNotEmpty() || isBQuestion) && !isTransfer) {
                    val userMessage = MessageListRequest(
                        role = "user",
                        content = qContent,
                        // messageType=2 的消息保留类型标识
                        messageType = if (isBQuestion) 2 else null,
                        transferAmount = record.transferAmount,
                        transferRemark = record.transferRemark,
                        transferReceiveStatus = record.transferReceiveStatus
                    )
                    messages.add(userMessage)
                }

                // ===== 消息块2：AI 回答 =====
                if (aContent.isNotEmpty() || !record.imageUrl.isNullOrEmpty()) {
                    val assistantMessage = MessageListRequest(
                        role = "assistant",
                        content = aContent,
                        msgId = msgId,
                        imageUrl = record.imageUrl ?: ""
                    )
                    messages.add(assistantMessage)
                }
            }
            LogUtil.d("MainChatActivity", "messages: $messages")
            // The details bubble is always present, so the scroll index is at least 0.
            mainChatAdapter?.setData(messages)
            mainChatAdapter?.notifyDataSetChanged()
            binding.recyclerView.scrollToPosition(messages.size - 1)
        }

        viewModel.contentAiAdUnlockDetailAddResult.observe(this) { data ->
            Log.d(TAG, "contentAiAdUnlockDetailAddResult: $data")
            // A false result does nothing, and the unlock dialog stays open.
            if (data) {
                // 对话次数解锁成功
                ToastUtil.showMessage("已成功解锁对话次数~")
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RENEW_ADS_DIALOG_UNLOCK.value,
                    "other",
                    "other",
                    "续费解锁弹窗",
                    "解锁成功",
                    "",
                    "",
                    "首页",
                    ""
                )
                // Closes the dialog that showUnlockDialog stored.
                unlockDialog?.dismiss()
            }
        }

        // Pushes fresh data into the dialog if one is open, and keeps a copy for the next time the
        // dialog opens.
        viewModel.chatModeUnlockResult.observe(this) { data ->
            changeModelDialog?.setData(data)
            chatModeUnlockData = data
            // 有待选中的模式时，自动选中
            if (pendingUnlockMode != 0) {
                changeModelDialog?.selectMode(pendingUnlockMode)
                pendingUnlockMode = 0
            }
        }

        // Updates the open dialog and the cached data after a successful save.
        viewModel.chatModeSaveResult.observe(this) { data ->
            ToastUtil.showMessage("模式更换成功")
            changeModelDialog?.setData(data)
            chatModeUnlockData = data
        }

        // The settings are kept so the settings screen can receive them, and they apply the
        // background music and both bubble styles.
        viewModel.chatSettingsResult.observe(this) { data ->
            chatSettings = data
            applyChatBgm(data)
            mainChatAdapter?.setChatBubbleStyle(data.aiBubbleStyle(), data.userBubbleStyle())
        }

        // Arrives after the config load, on every onResume and after a dialog request made without
        // data. Only that last request set pendingShowChangeModel, so only it opens the dialog.
        viewModel.chatModeGetResult.observe(this) { data ->
            chatModeUnlockData = data
            if (pendingShowChangeModel) {
                pendingShowChangeModel = false
                showChangeModelDialog(data)
            }
        }
        // 衣橱图：私密相册列表返回 → 展示更衣弹窗
        viewModel.privateAlbumListResult.observe(this){data->
            Log.d(TAG, "privateAlbumListResult: $data")
            // Opens the dress dialog with the album images. Choosing one leads to
            // unlockAndSaveDress.
            showChangeClothesDialog(data)
        }
        // 初始化 获取AI换装 监听器
        viewModel.dressChangeGetResult.observe(this) { data ->
            if (!TextUtils.isEmpty(data.dressBgUrl)) {
                // An empty dress URL leaves the background that setData loaded from bgImg.
                loadBackground(data.dressBgUrl)
            }
        }

        viewModel.dressChangeSaveResult.observe(this) { success ->
            loadingDialog.dismiss()
            // A successful save fetches the dress again, so dressChangeGetResult loads the new
            // background.
            if (success) {
                viewModel.dressChangeGet(aiAdConfigId)
            } else {
                ToastUtil.showMessage("更衣失败，请稍后重试")
            }
        }
        // 更衣保存失败：关闭 loading 并提示
        viewModel.dressChangeSaveError.observe(this) {
            loadingDialog.dismiss()
            ToastUtil.showMessage("更衣失败，请稍后重试")
        }

        // 初始化 加入后宫 监听器
        viewModel.haremJoinResult.observe(this) { result ->
            Log.d(TAG, "haremJoinResult: $result")
            // 标记已加入并进入宫殿
            aIDetailsData?.joinedHarem = true
            // joinedHarem was set just above, so a later startAddHarem skips the server check.
            ToastUtil.showMessage("加入成功")
            openHaremPalace()
        }
        // 初始化 检查宫殿权限 监听器：根据检查结果决定跳转到哪个弹窗
        viewModel.haremCheckJoinResult.observe(this) { data ->
            if (data.alreadyJoined) {
                // Also marks nothing locally, so the next tap asks the server again.
                ToastUtil.showMessage("已在后宫中")
                openHaremPalace()
                return@observe
            }
            // Expanding first leads through haremExpandResult back into the join unlock.
            if (data.needExpand) {
                // 需要扩充宫殿，弹出增加宫殿弹窗
                showAddPalaceDialog()
            } else {
                // 弹出加入后宫弹窗
                showAddHaremDialog()
            }
        }
        // 初始化 增加宫殿 监听器：宫殿增加成功后，引导用户加入
        viewModel.haremExpandResult.observe(this) {
            // After expansion, the flow goes straight on to the join unlock.
            ToastUtil.showMessage("宫殿增加成功")
            showAddHaremDialog()
        }

        // 灵感推荐回复结果：写入 adapter 展示
        viewModel.chatInspireRepliesResult.observe(this) { replies ->
            Log.d(TAG, "chatInspireRepliesResult: $replies")
            // Fills the list, then swaps the loading view for the list.
            inspirationAdapter?.setData(replies)
            inspirationAdapter?.notifyDataSetChanged()

            // 取消Loading，展示列表
            binding.inspirationLoading.visibility = View.GONE
            binding.inspirationRecyclerView.visibility = View.VISIBLE
        }

        // 语音合成结果：有 fileUrl 时创建新 MediaPlayer 自动播放
        viewModel.chatTtsResult.observe(this) { data ->
            Log.d(TAG, "chatTtsResult: $data")
            // Closes the loading dialog that onPlayVoiceClick showed.
            loadingDialog.dismiss()
            // Releases any voice already playing, so only one voice plays at a time.
            releaseMediaPlayer()
            val fileUrl = data.fileUrl
            if (!TextUtils.isEmpty(fileUrl)) {
                // A new player for each result. It prepares asynchronously and starts in the
                // prepared callback.
                val player = MediaPlayer()
                try {
                    player.setOnPreparedListener { mp ->
                        mp.start()
                    }
                    player.setOnCompletionListener {
                        // 播完后清空 id
                        currentPlayingMsgId = null
                    }
                    // Returning false lets MediaPlayer also call the completion listener.
                    player.setOnErrorListener { _, _, _ ->
                        currentPlayingMsgId = null
                        false
                    }
                    player.setDataSource(fileUrl)
                    player.prepareAsync()
                    // Assigned only after setDataSource and prepareAsync succeed. If either
                    // throws, the player is released and mediaPlayer stays null.
                    mediaPlayer = player
                } catch (e: Exception) {
                    player.release()
                    LogUtil.e(TAG, "chatTts init player failed: ${e.message}")
                    currentPlayingMsgId = null
                }
            }
        }

        // 礼物配置列表结果：应用解锁状态并写入缓存
        viewModel.giftConfigListResult.observe(this) { config ->
            Log.d(TAG, "giftConfigListResult: $config")
            // The unlock state is applied before saving. applyUnlockStateToGiftList reads the
            // previous cached copy, so locks already cleared there, and local unlock flags, carry
            // into the fresh list before the cache is overwritten.
            giftConfigList = config
            applyUnlockStateToGiftList()
            saveGiftConfigToCache()
        }

        // 恋爱记录卡生成结果
        viewModel.loveRecordGenerateResult.observe(this) { data ->
            Log.d(TAG, "loveRecordGenerateResult: $data")
            // Shows the card built from the data returned after the love record unlock.
            showLoveRecordCardDialog(data)
        }


        // 初始化 异常消息 监听器
        viewModel.apiException.observe(this) { errorMessage ->
            Log.d(TAG, "apiException: $errorMessage")
            // Every API error clears sending and the loading dialog, whatever its code.
            sending = false
            dismissLoadingDialog()
            // Codes not listed get no further handling, and a pending user bubble stays in the
            // list. Each listed code removes the trailing user bubble first.
            when (errorMessage.code) {
                400 -> {
                    rollbackPendingUserMessage()
                }
                // Shows the server message, removes the bubble and reports two behavior events.
                602 -> {
                    ToastUtil.showMessage(errorMessage.message)
                    rollbackPendingUserMessage()
                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_WORD_INTERCEPTION.value,
                        "other",
                        "other",
                        "聊天页",
                        "敏感词拦截",
                        "",
                        "",
                        "首页",
                        ""
                    )
                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_MESSAGE_SEND_FAIL.value,
                        "other",
                        "other",
                        "聊天页",
                        "消息发送失败",
                        "",
                        "",
                        "首页",
                        ""
                    )
                }
                // App.isNoRisk picks the dialog variant, type 0 or type 1.
                606 -> {
                    rollbackPendingUserMessage()
                    // 根据 noRisk 决定弹窗类型
                    if (App.isNoRisk()) {
                        showChatUnlockDialog(0)
                    } else {
                        showChatUnlockDialog(1)
                    }
                }
                // Always uses type 1, whatever App.isNoRisk returns.
                607 -> {
                    rollbackPendingUserMessage()
                    showChatUnlockDialog(1)
                }
                // Opens VipTipDialog, whose button starts VipNewActivity.
                603 -> {
                    rollbackPendingUserMessage()
                    showGoVipDialog()
                }
                // Leads to InsufficientAmountDialog, whose button opens the currency purchase
                // dialog.
                609 -> {
                    rollbackPendingUserMessage()
                    // 余额不足：弹充值引导
                    showInsufficientAmountDialog()
                }
                // Opens UnlockDialog and reports a send failure.
                601 -> {
                    rollbackPendingUserMessage()
                    showUnlockDialog()
                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_MESSAGE_SEND_FAIL.value,
                        "other",
                        "other",
                        "聊天页",
                        "消息发送失败",
                        "",
                        "",
                        "首页",
                        ""
                    )
                }
            }
        }
    }

    override fun initData() {
        super.initData()
        // A missing extra gives an empty id, which parses to 0 wherever a number is needed.
        aiAdConfigId = intent.getStringExtra("aiAdConfigId") ?: ""
        // The adapter is built here, and initClick attaches its listener through a null-safe call.
        mainChatAdapter = MainChatAdapter(this, 1)
        binding.recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.recyclerView.adapter = mainChatAdapter

        // 监听键盘弹出，滚动到最后一项
        binding.recyclerView.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                // 键盘弹出：RecyclerView 底部上移，滚动到最后一项
                binding.recyclerView.post {
                    // Posted, so the scroll runs after the layout that shrank the list.
                    val itemCount = mainChatAdapter?.itemCount ?: 0
                    if (itemCount > 0) {
                        binding.recyclerView.scrollToPosition(itemCount - 1)
                    }
                }
            }
        }

        // 保存底部 input 区域原始 margin
        val inputParams = binding.bottomInputLayout.layoutParams as ViewGroup.MarginLayoutParams

        // The original margins are captured once, so each insets pass adds its offset to the base
        // value instead of piling offsets up.
        val marginBottom = inputParams.bottomMargin
        val topLayoutParams = binding.topLayout.layoutParams as ViewGroup.MarginLayoutParams
        val topMargin = topLayoutParams.topMargin
        // Each insets pass closes the bottom menu and the inspiration panel. It then lifts the
        // input bar by the part of the keyboard above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.bottomMenu.visibility = View.GONE
            binding.inspiration.setImageResource(R.drawable.ic_more_send)
            binding.inspirationLayout.visibility = View.GONE
            updateMoreMenuIcon()
            // 计算需要额外位移的距离
            val offset = if (ime > bars.bottom) (ime - bars.bottom) else 0

            // 更新绝对定位元素的 margin
            val inputLP = binding.bottomInputLayout.layoutParams as ViewGroup.MarginLayoutParams
            inputLP.bottomMargin = marginBottom + offset
            binding.bottomInputLayout.layoutParams = inputLP

            // 只处理左右和底部 padding
            v.setPadding(bars.left, 0, bars.right, bars.bottom)

            // 更新 binding.topLayout 的 margin（不覆盖原始值）
            val topLp = binding.topLayout.layoutParams as ViewGroup.MarginLayoutParams
            // The top bar is pushed below the status bar: the original margin plus bars.top.
            topLp.topMargin = topMargin + bars.top
            binding.topLayout.layoutParams = topLp
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Starts the load chain: config, then character detail and chat mode, then history.
        viewModel.getAiAdConfig(aiAdConfigId)
        // 查询未完成数量
        viewModel.getUndoneCount(aiAdConfigId)
        // 请求自定义角色列表
        requestCustomRoleListIfNeeded()

        // 推荐问题列表adapter
        inspirationAdapter = InspirationSuggestionAdapter(
            listener = { item ->
                sendMessageDirectly(item)
                // 点击推荐之后，隐藏推荐布局
                binding.inspirationLayout.visibility = View.GONE
                // 重置推荐标签
                binding.inspiration.setImageResource(R.drawable.ic_more_send)
            }
        )
        // The suggestion list has its own adapter. Picking an item sends it at once through
        // sendMessageDirectly.
        binding.inspirationRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.inspirationRecyclerView.adapter = inspirationAdapter
        // 设置热度和输入框字体
        FontManager.applyFont(binding.hotNum)
        FontManager.applyFont(binding.messageInput)
        // 礼物配置列表接口
        viewModel.giftConfigList()

        // 每日首次进入时显示聊天模型引导
        showChatModelDialogOnFirstEnter()
    }

    /**
     * 每日首次进入时显示聊天模型引导
     */
    private fun showChatModelDialogOnFirstEnter() {
        // VIP and non-VIP users keep separate date keys, so a change of VIP status can show the
        // guide again on the same day.
        val guideKey = if (App.isVIP()) "chat_model_guide_shown_date_vip" else "chat_model_guide_shown_date_normal"
        // 已显示过聊天模型引导则直接返回
        if (isGuideShownToday(guideKey)) {
            return
        }

        // 使用post确保在视图完全渲染后再显示引导，避免view为gone或未布局时显示异常
        binding.root.post {
            // 重新检查并显示
            if (!isFinishing && !isDestroyed) {
                // showChangeModelGuideIfNeeded checks the date again, since time has passed since
                // the post.
                showChangeModelGuideIfNeeded(guideKey)
            }
        }
    }

    /**
     * 显示聊天模型选择弹窗（仅在当天首次进入时提示一次）
     */
    private fun showChatModelGuideDialogOnce() {

        // This key is separate from the first-enter guide's keys. The date is written before the
        // dialog shows, so it appears at most once per day.
        val guideKey = "chat_model_dialog_shown_date"
        if (isGuideShownToday(guideKey)) {
            return
        }
        SpUtil.putString(this, guideKey, todayDate())
        showChatModelGuideDialog()
    }

    /**
     * INVISIBLE keeps the overlay in the layout, so its height and changeModel2's size can be
     * measured before it is shown.
     */
    private fun showChangeModelGuideIfNeeded(guideKey: String) {

        if (isGuideShownToday(guideKey)) {
            return
        }

        // 先设置为不可见但占位
        binding.guideLayout.visibility = View.INVISIBLE

        // The listener runs on every layout pass until both views have a height. It then removes
        // itself, so the hole is placed once.
        binding.guideLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // 先获取 changeModel2 的位置
                val changeModel2 = binding.changeModel2
                // 等待布局完成
                if (binding.guideLayout.height > 0 && changeModel2.height > 0) {
                    // Removed before the finishing check, so a closing activity does not keep the
                    // listener.
                    binding.guideLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    if (isFinishing || isDestroyed) return

                    // 使用 getLocationInWindow 获取绝对位置（相对于窗口）
                    val changeModel2Location = IntArray(2)
                    changeModel2.getLocationInWindow(changeModel2Location)
                    val guideLayoutLocation = IntArray(2)
                    binding.guideLayout.getLocationInWindow(guideLayoutLocation)

                    // 计算 changeModel2 在 guideLayout 中的相对位置
                    val holeX = (changeModel2Location[0] - guideLayoutLocation[0]).toFloat() + changeModel2.width / 2f
                    val holeY = (changeModel2Location[1] - guideLayoutLocation[1]).toFloat() + changeModel2.height / 2f
                    // The radius is half the larger side plus 8 dp, so the circle covers the whole
                    // button.
                    val holeRadius = maxOf(changeModel2.width, changeModel2.height) / 2f + dpToPx(8)

                    // 设置镂空区域 - changeModel2 的整个范围都可点击
                    val clickableRect = RectF(
                        holeX - holeRadius,
                        holeY - holeRadius,
                        holeX + holeRadius,
                        holeY + holeRadius
                    )
                    binding.guideMask.setHole(clickableRect)
                    guideHoleRect = clickableRect

                    // 设置 guideText 位置在 changeModel2 的正上方
                    val guideText = binding.guideText
                    guideText.measure(android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED)
                    val params = guideText.layoutParams as FrameLayout.LayoutParams
                    params.gravity = Gravity.START or Gravity.BOTTOM
                    // The text's left edge sits 20 dp left of the hole's centre.
                    params.leftMargin = (holeX - dpToPx(20)).toInt()
                    // 使用从底部计算的距离，避免键盘弹出导致布局变化
                    // 获取当前 guideLayout 的高度（可能因键盘弹出而变化）
                    val currentGuideLayoutHeight = binding.guideLayout.height
                    // 计算从底部到镂空区域顶部的距离，加上间距
                    val distanceFromBottom = currentGuideLayoutHeight - clickableRect.top
                    // With an overlay 2000 px high and a hole top at 1776, the bottom margin is
                    // 224 px plus 8 dp, which puts the text just above the hole.
                    params.bottomMargin = distanceFromBottom.toInt() + dpToPx(8)
                    guideText.layoutParams = params

                    // 显示遮罩
                    binding.guideLayout.visibility = View.VISIBLE

                    // 保存显示日期，避免再次弹出
                    SpUtil.putString(this@MainChatActivity, guideKey, todayDate())
                }
            }
        })
    }

    override fun initClick() {
        super.initClick()
        // Any tap on the overlay hides it, inside the hole or not.
        binding.guideLayout.setOnClickListener {
            binding.guideLayout.visibility = View.GONE
        }
        binding.back.setOnClickListener {
            finish()
        }

        mainChatAdapter?.setOnItemClickListener(object : MainChatAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int, dataBean: MessageListRequest?) {
            }

            // handleChatPictureClick gives back an operation id and a resource id. The image
            // request uses the bubble's msgId as a Long, or 0 when it is not numeric, and its
            // result arrives in imageGenerationCreateResult.
            override fun onChatPictureClick(position: Int, dataBean: MessageListRequest?) {
                val groupId = aIDetailsData?.id ?: 0
                handleChatPictureClick(this@MainChatActivity, dataBean?.imageUrl, groupId) { result ->
                    showLoadingDialog()
                    viewModel.imageGenerationCreate(
                        dataBean?.msgId?.toLongOrNull() ?: 0L,
                        groupId,
                        result.operationId,
                        result.resourceId
                    )
                }
            }

            override fun onClickChangeName() {
                super.onClickChangeName()
                // Renaming needs intimacy stage 2 or higher. Unloaded details count as intimacy 0.
                val currentStage = IntimacyConfigUtil.getCurrentStageLevel(aIDetailsData?.intimacyValue ?: 0)
                if (currentStage >= 2) {
                    val intent = Intent(this@MainChatActivity, ChangeNameActivity::class.java).apply {
                        putExtra("aiAdConfigId", aiAdConfigId)
                        putExtra("aiAdConfigName", aIDetailsData?.aiName)
                        putExtra("aiAdConfigImg", aIDetailsData?.avatar)
                    }
                    startActivity(intent)
                } else {
                    ToastUtil.showMessage("亲密度不够哦")
                }
            }

            // A bubble with no msgId is ignored. A tap on the bubble already playing stops it. Any
            // other tap records the id and asks for text-to-speech, and the answer replaces
            // whatever is playing.
            override fun onPlayVoiceClick(position: Int, dataBean: MessageListRequest?) {
                val msgId = dataBean?.msgId
                if (!msgId.isNullOrEmpty()) {
                    if (mediaPlayer?.isPlaying == true && currentPlayingMsgId == msgId) {
                        releaseMediaPlayer()
                        currentPlayingMsgId = null
                        mainChatAdapter?.notifyDataSetChanged()
                    } else {
                        currentPlayingMsgId = msgId
                        loadingDialog.show()
                        viewModel.chatTts(
                            aiAdConfigId,
                            dataBean?.content.toString(),
                            msgId.toString()
                        )
                    }
                }
            }

            override fun onPlayTipClick(
                type: MainChatAdapter.PlayTipType,
                dataBean: MessageListRequest?
            ) {
                when (type) {
                    MainChatAdapter.PlayTipType.CHANGE_MODEL -> {
                        viewModel.behaviorAdd(
                            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                            "other",
                            "userClick",
                            "单人聊天页",
                            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                            "点击快捷回复切换对话模式-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                            "首页",
                            ""
                        )
                        // With no cached mode data, showChangeModelDialog fetches it and opens the
                        // dialog later.
                        showChangeModelDialog(chatModeUnlockData)
                    }

                    MainChatAdapter.PlayTipType.INTIMACY -> {
                        // A new ad group id is made for each tap. The delegate and the boost
                        // request share it, so the server can link the reward to this ad.
                        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
                        AdShowManager.showRewardAd(
                            activity = this@MainChatActivity,
                            delegate = OnPlayTipRewardDelegate(
                                adGroupId = adGroupId,
                                adsViewModel = adsViewModel,
                                adTriggerValue = AdTrigger.AI_MAIN_CHAT_UP_INTIMACY.value,
                                loadingDialog = loadingDialog,
                                onSendIntimacyBoost = {
                                    viewModel.intimacyBoostByAd(aiAdConfigId, adGroupId)
                                }
                            ),
                            isVip = false
                        )
                    }

                    MainChatAdapter.PlayTipType.RANKING -> {
                        startActivity(
                            Intent(this@MainChatActivity, RankingActivity::class.java).putExtra(
                                "aiAdConfigId", aiAdConfigId
                            )
                        )
                    }

                    MainChatAdapter.PlayTipType.PHOTO -> {
                        // This path starts GroupPhotoActivity without a role id extra.
                        runIfCustomRoleSupported {
                            startActivity(Intent(this@MainChatActivity, GroupPhotoActivity::class.java))
                        }
                    }

                    MainChatAdapter.PlayTipType.VIP -> {
                        viewModel.behaviorAdd(
                            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                            "other",
                            "userClick",
                            "单人聊天页",
                            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                            "点击快捷回复开通会员-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                            "首页",
                            ""
                        )
                        startActivity(Intent(this@MainChatActivity, VipNewActivity::class.java))
                    }

                    MainChatAdapter.PlayTipType.HAREM -> {
                        viewModel.behaviorAdd(
                            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                            "other",
                            "userClick",
                            "单人聊天页",
                            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                            "点击聊天添加后宫-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                            "首页",
                            ""
                        )
                        startAddHarem()
                    }

                    MainChatAdapter.PlayTipType.PRIVATE_ALBUM -> {
                        // Tab 2 passes through the custom-role gate in openRoleCenter.
                        openRoleCenter(2)
                    }

                    MainChatAdapter.PlayTipType.INTIMATE_SCENE -> {
                        // Hands off to MainActivity with a flag extra. This screen stays in the
                        // back stack.
                        val intent = Intent(this@MainChatActivity, MainActivity::class.java)
                            .putExtra("extra_go_to_square", true)
                        startActivity(intent)
                    }

                    MainChatAdapter.PlayTipType.PUNISHMENT_GAME -> {
                        viewModel.behaviorAdd(
                            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                            "other",
                            "userClick",
                            "单人聊天页",
                            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                            "点击聊天栏惩罚游戏-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                            "首页",
                            ""
                        )
                        showPunishmentGameDialog()
                    }

                    MainChatAdapter.PlayTipType.OUTFIT_CHANGE -> {
                        openChangeClothes()
                    }

                    MainChatAdapter.PlayTipType.MOMENTS -> {
                        openRoleCenter(3)
                    }

                    MainChatAdapter.PlayTipType.LOVE_RECORD -> {
                        // The unlock-then-generate flow, which ends in loveRecordGenerateResult.
                        showLoveRecordCardDialog()
                    }

                    else -> Unit
                }
            }
        })

        // Opens the role center on tab 0, without the custom-role gate.
        binding.headImgCard.setOnClickListener {
            openRoleCenter()
        }
        binding.root.setOnClickListener {
            // A tap on the background closes the soft keyboard.
            hideKeyboard()
        }
        binding.exclusiveIdentity.setOnClickListener {
            // Opens the rename screen without the intimacy-stage check that onClickChangeName
            // applies.
            val intent = Intent(this@MainChatActivity, ChangeNameActivity::class.java).apply {
                putExtra("aiAdConfigId", aiAdConfigId)
                putExtra("aiAdConfigName", aIDetailsData?.aiName)
                putExtra("aiAdConfigImg", aIDetailsData?.avatar)
            }
            startActivity(intent)
        }
        binding.addHarem.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击顶部添加后宫-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            startAddHarem()
        }
        binding.menu.setOnClickListener {
            // The top menu is toggled between VISIBLE and GONE, never left INVISIBLE.
            if (binding.topMenu.visibility == View.GONE) {
                binding.topMenu.visibility = View.VISIBLE
            } else {
                binding.topMenu.visibility = View.GONE
            }
        }

        // 软件盘发送
        binding.messageInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                // The text is sent only when it is non-empty and no reply is pending. The field is
                // cleared only after a send, so ignored text stays in place.
                val msg = binding.messageInput.text?.toString()?.trim()
                if (!msg.isNullOrEmpty() && !sending) {
                    sendMessageDirectly(msg)
                    binding.messageInput.text?.clear()
                }
                // Returning true consumes the send or Enter action even when nothing was sent.
                true
            } else {
                false
            }
        }

        // 输入框文字变化时切换「更多」图标
        binding.messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit, so the button shows the send icon whenever text is
                // present.
                updateMoreMenuIcon()
            }
        })
        binding.inspiration.setOnClickListener {
            // Opening or closing the panel also closes the keyboard and the bottom menu, so only
            // one bottom panel shows.
            hideKeyboard()
            binding.bottomMenu.visibility = View.GONE
            updateMoreMenuIcon()

            if (binding.inspirationLayout.visibility == View.GONE) {
                // 打开
                binding.inspiration.setImageResource(R.drawable.ic_more_send_true)
                binding.inspirationLayout.visibility = View.VISIBLE
                binding.inspirationLoading.visibility = View.VISIBLE
                binding.inspirationRecyclerView.visibility = View.GONE
                // The loading view stays until chatInspireRepliesResult swaps in the list.
                viewModel.chatInspireReplies(aiAdConfigId)
            } else {
                // 关闭灵感面板
                binding.inspiration.setImageResource(R.drawable.ic_more_send)
                binding.inspirationLayout.visibility = View.GONE
            }
        }
        binding.moreMenu.setOnClickListener {
            // The same button sends when there is text and toggles the bottom menu when there is
            // none.
            if (hasInputText()) {
                // 输入框有字，发送消息
                val msg = binding.messageInput.text?.toString()?.trim()
                if (!msg.isNullOrEmpty() && !sending) {
                    sendMessageDirectly(msg)
                    binding.messageInput.text?.clear()
                }
                return@setOnClickListener
            }
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击更多功能-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // 输入框为空，切换底部菜单
            hideKeyboard()
            binding.inspiration.setImageResource(R.drawable.ic_more_send)
            binding.inspirationLayout.visibility = View.GONE
            // The icon follows the menu state: shown or add.
            if (binding.bottomMenu.visibility == View.GONE) {
                binding.moreMenu.setImageResource(R.drawable.ic_show_menu)
                binding.bottomMenu.visibility = View.VISIBLE
            } else {
                binding.moreMenu.setImageResource(R.drawable.ic_square_add)
                binding.bottomMenu.visibility = View.GONE
            }
        }
        binding.ivGift.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击礼物-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // groupId is 0 while details are not loaded. The dialog, the unlock call and the SP
            // key all use it.
            val groupId = aIDetailsData?.id ?: 0
            // Receives the current gift list, which may be null before any config or cache has
            // loaded.
            val dialog = ChatGiftDialog(this, groupId.toString(), giftConfigList?.gift)
            dialog.setGiftClickListener { data ->
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_GIFT_SHOW.value,
                    "other",
                    "userClick",
                    "单人聊天页",
                    BehaviorTrigger.AI_GIFT_SHOW.desc,
                    BehaviorTrigger.AI_GIFT_SHOW.desc,
                    "点击礼物-${aIDetailsData?.id}-${aIDetailsData?.aiName}-${data.giftName}",
                    "首页",
                    ""
                )
                // A locked gift goes to the unlock flow, and a successful unlock records
                // gift_unlock_<groupId>_<giftId> in SP. Role 12 and gift 5 give
                // "gift_unlock_12_5", the key applyUnlockStateToGiftList reads back.
                if (data.lock) {
                    V5UnlockManager.unlock(
                        this,
                        V5UnlockPoint.AI_V5_GIFT,
                        groupId, data.id?.toString(),
                        AdTrigger.AI_MAIN_CHAT_GIFT_UNLOCK.value
                    ) {
                        viewModel.behaviorAdd(
                            BehaviorTrigger.AI_GIFT_SHOW.value,
                            "other",
                            "other",
                            "单人聊天页",
                            BehaviorTrigger.AI_GIFT_SHOW.desc,
                            BehaviorTrigger.AI_GIFT_SHOW.desc,
                            "解锁成功-${aIDetailsData?.id}-${aIDetailsData?.aiName}-${data.giftName}",
                            "首页",
                            ""
                        )
                        SpUtil.putBoolean(this, "gift_unlock_${groupId}_${data.id}", true)
                        // Clears the lock in giftConfigList, saves the cache and refreshes this
                        // dialog.
                        refreshGiftAfterUnlock(data, dialog, groupId.toString())
                    }
                } else {
                    // An unlocked gift closes the list and plays its effect with sound.
                    dialog.dismiss()
                    GiftPlayDialog(this, data.effectUrl, data.soundUrl).show()
                }
            }
            dialog.show()
        }
        // 惩罚游戏按钮
        binding.punishmentGame.setOnClickListener {
            // The top and bottom punishment game buttons report different labels but open the same
            // dialog.
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击顶部惩罚游戏-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            showPunishmentGameDialog()
        }
        // 合照按钮
        binding.groupPhoto.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击顶部合照-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // Passes through the custom-role gate before GroupPhotoActivity starts.
            openGroupPhoto()
        }
        // 恋爱记录
        binding.loveRecord.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击恋爱记录-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // Starts the love record unlock flow, which ends by showing the card.
            showLoveRecordCardDialog()
        }
        // 私密相册
        binding.album.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击顶部私密相册-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // Tab 2 passes through the custom-role gate inside openRoleCenter.
            openRoleCenter(2)
        }
        // 亲密度场景
        binding.intimacyScene.setOnClickListener {
            // Hands off to MainActivity with a flag extra for the multi-scene home.
            val intent = Intent(this@MainChatActivity, MainActivity::class.java)
                .putExtra("extra_go_to_home_multi_scene", true)
            startActivity(intent)
        }
        // 排行榜
        binding.ranking.setOnClickListener {
            // Opens the ranking for the current role id.
            startActivity(
                Intent(this@MainChatActivity, RankingActivity::class.java).putExtra(
                    "aiAdConfigId", aiAdConfigId
                )
            )
        }
        // 设置按钮
        binding.ivChatSetting.setOnClickListener {
            // Raised before launch, so the onResume after returning fetches settings again.
            chatSettingsDirty = true
            // Passes the cached settings, which are null until chatSettingsResult has arrived
            // once.
            chatSettingLauncher.launch(
                ChatSettingActivity.buildIntent(
                    this@MainChatActivity,
                    aiAdConfigId,
                    chatSettings
                )
            )
        }

        // 底部更换模式
        binding.changeModel2.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击底部更换模式-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // Passes the cached mode data. When it is null, the dialog opens only after
            // chatModeGetResult.
            showChangeModelDialog(chatModeUnlockData)
        }
        // 看激励广告提升亲密度
        binding.lookAds.setOnClickListener {
            // Like the INTIMACY quick reply, one ad group id links the reward ad to the boost
            // request.
            val adGroupId = AdIdGenerator.generateIdForAdGroupId()
            AdShowManager.showRewardAd(
                activity = this@MainChatActivity,
                delegate = LookAdsRewardDelegate(
                    adGroupId = adGroupId,
                    adsViewModel = adsViewModel,
                    adTriggerValue = AdTrigger.AI_MAIN_CHAT_UP_INTIMACY.value,
                    loadingDialog = loadingDialog,
                    onSendIntimacyBoost = {
                        viewModel.intimacyBoostByAd(aiAdConfigId, adGroupId)
                    }
                ),
                isVip = false
            )
        }
        // 底部惩罚游戏
        binding.punishmentGameBottom.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击底部惩罚游戏-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            showPunishmentGameDialog()
        }
        // 底部转账
        binding.transferBottom.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击底部转账-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // The role id goes as an Int (0 when unloaded), alongside the config id, name and
            // avatar.
            val intent = Intent(this@MainChatActivity, TransferActivity::class.java).apply {
                putExtra("aiRoleId", aIDetailsData?.id ?: 0)
                putExtra("aiAdConfigId", aiAdConfigId)
                putExtra("aiAdConfigName", aIDetailsData?.aiName)
                putExtra("aiAdConfigImg", aIDetailsData?.avatar)
            }
            // The transfer screen is launched for a result; only RESULT_OK (an amount was entered)
            // goes on to the transfer unlock, then the transfer bubble and aiTransfer.
            transferLauncher.launch(intent)
        }
        // 底部朋友圈
        binding.friendBottom.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击底部朋友圈-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // Goes through the custom-role gate to tab 3, started without a result callback.
            openFriendMoments()
        }
        // 朋友圈入口（头部）
        binding.wechatMoments.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击头部朋友圈-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // Same behaviour as the bottom moments button, with a different event label.
            openFriendMoments()
        }
        // 底部私密相册
        binding.albumBottom.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击底部私密相册-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // Tab 2 passes through the custom-role gate in openRoleCenter.
            openRoleCenter(2)
        }
        // 底部合照
        binding.groupPhotoBottom.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击底部合照-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // Same gate and the same GroupPhotoActivity start as the top button.
            openGroupPhoto()
        }
        // 底部加入后宫
        binding.addHaremBottom.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击底部加入后宫-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // Runs the same check-then-join flow as the top add-harem button.
            startAddHarem()
        }
        // 底部更衣
        binding.changeClothesBottom.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
                "other",
                "userClick",
                "单人聊天页",
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
                "点击底部更衣-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                "首页",
                ""
            )
            // Fetches the private album behind the custom-role gate. The dress dialog opens from
            // its result.
            openChangeClothes()
        }
        // 底部分享
        binding.shareBottom.setOnClickListener {
            // Builds the share text from the name, or "AI" when the name is missing, plus the
            // introduction when there is one.
            val shareText = buildString {
                append("快来和 ${aIDetailsData?.aiName ?: "AI"} 聊天吧！")
                if (!TextUtils.isEmpty(aIDetailsData?.introduction)) {
                    append("\n${aIDetailsData?.introduction}")
                }
            }
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, shareText)
                type = "text/plain"
            }
            // The system chooser lets the user pick the app to share with.
            startActivity(Intent.createChooser(shareIntent, "分享到"))
        }
        // 底部举报：打开在线客服
        binding.reportBottom.setOnClickListener {
            // Opens the online customer service page as the report route.
            CustomerUtils.onLineCustomer(this)
        }

        // 恋爱阶段条：点击弹出规则说明
        binding.intimacyLayout.setOnClickListener {
            // A new ad group id each time, handed to IntimacyTipListener for the reward flow
            // started from the rules dialog.
            val adGroupId = AdIdGenerator.generateIdForAdGroupId()
            IntimacyExplanationDialog(this@MainChatActivity).apply {
                setTipListener(IntimacyTipListener(this@MainChatActivity, adGroupId))
            }.show()
        }
        // 在线时长计时：完成后点击领取亲密度
        binding.progressBarLl.setOnClickListener {
            // Taps do nothing until the cycle completes. A claim sets both flags that the
            // aiIntimacyAdd observer reads, then requests the add with reason "online_duration".
            if (isTimerCompleted) {
                isTimerReceive = true
                isRewardUp = true
                viewModel.aiIntimacyAdd(aiAdConfigId, "online_duration")
            }
        }
    }

    // ---- 礼物列表本地缓存（SP） ----

    private fun giftConfigCacheKey(): String = SpConstants.giftConfigKey(aIDetailsData?.id ?: 0)

    /** 从 SP 缓存恢复礼物列表 */
    private fun loadGiftConfigFromCache() {
        // The key depends on the role id, so this must run after aIDetailsData is set. Before
        // that, it reads the shared id-0 key.
        val cached = SpUtil.getObject(this, giftConfigCacheKey(), GiftConfigData::class.java)
        if (cached != null) {
            giftConfigList = cached
            applyUnlockStateToGiftList()
            LogUtil.d(TAG, "loadGiftConfigFromCache: ${cached.gift.size}")
        }
    }

    /** 将当前 giftConfigList 保存到 SP 缓存 */
    private fun saveGiftConfigToCache() {
        // Saves nothing while no config has been loaded.
        val data = giftConfigList ?: return
        SpUtil.putObject(this, giftConfigCacheKey(), data)
        LogUtil.d(TAG, "saveGiftConfigToCache: ${data.gift.size}")
    }

    /** 用 SP 缓存与本地解锁记录覆盖 giftConfigList 的 lock 状态 */
    private fun applyUnlockStateToGiftList() {
        // Locks are only ever cleared here, never set. An entry unlocks when the cached copy
        // already has it unlocked, or when a local unlock flag exists. So an unlock recorded
        // earlier survives a fresh list that says locked.
        val config = giftConfigList ?: return
        val aiId = aIDetailsData?.id ?: 0
        // Gender comes from the SP key "GENDER", defaulting to 0. It forms part of the punishment
        // flag keys only.
        val gender = SpUtil.getInt(this@MainChatActivity, "GENDER", 0)
        val cached = SpUtil.getObject(this@MainChatActivity, giftConfigCacheKey(), GiftConfigData::class.java)
        // Maps each cached id to its lock flag. Entries missing from the cache give null, which
        // does not unlock anything.
        val serverGiftLocks = cached?.gift?.associate { it.id to it.lock } ?: emptyMap()
        val serverPunishMLocks = cached?.punishM?.associate { it.id to it.lock } ?: emptyMap()
        val serverPunishFLocks = cached?.punishF?.associate { it.id to it.lock } ?: emptyMap()

        // Entries with a null id are skipped. Gift flags are keyed gift_unlock_<aiId>_<id>, with
        // no gender.
        config.gift.forEach { gift ->
            val id = gift.id ?: return@forEach
            val serverLock = serverGiftLocks[id]
            if (serverLock == false || SpUtil.getBoolean(this@MainChatActivity,
                    "gift_unlock_" + aiId + "_" + id)) {
                gift.lock = false
            }
        }
        // Punishment flags are keyed gift_unlock_<gender>_<aiId>_<id>. Gender 0, role 12 and id 3
        // give "gift_unlock_0_12_3".
        config.punishM.forEach { punish ->
            val id = punish.id ?: return@forEach
            val serverLock = serverPunishMLocks[id]
            if (serverLock == false || SpUtil.getBoolean(this@MainChatActivity,
                    "gift_unlock_" + gender + "_" + aiId + "_" + id)) {
                punish.lock = false
            }
        }
        config.punishF.forEach { punish ->
            val id = punish.id ?: return@forEach
            val serverLock = serverPunishFLocks[id]
            if (serverLock == false || SpUtil.getBoolean(this@MainChatActivity,
                    "gift_unlock_" + gender + "_" + aiId + "_" + id)) {
                punish.lock = false
            }
        }
    }

    /**
     * 解锁礼物后刷新界面：
     * 1. 标记 giftConfigList 中对应礼物 lock=false
     * 2. 保存到 SP 缓存
     * 3. 通知礼物对话框刷新
     */
    private fun refreshGiftAfterUnlock(
        gift: GiftData,
        dialog: Dialog? = null,
        aiId: String = aIDetailsData?.id?.toString() ?: ""
    ) {
        // Unlocks only the first gift with a matching id, then saves the whole config so the
        // unlock survives the next cache load.
        giftConfigList?.gift?.firstOrNull { it.id == gift.id }?.lock = false
        saveGiftConfigToCache()
        (dialog as? ChatGiftDialog)?.refreshData()
    }

    private fun refreshPunishAfterUnlock(
        punish: GiftData,
        dialog: Dialog? = null,
        aiId: Int = aIDetailsData?.id ?: 0,
        gender: Int = SpUtil.getInt(this@MainChatActivity, "GENDER", 0)
    ) {
        // Gender 0 picks punishM, and any other value picks punishF. The same rule chooses the
        // list in showPunishmentGameDialog.
        val list = if (gender == 0) giftConfigList?.punishM else giftConfigList?.punishF
        list?.firstOrNull { it.id == punish.id }?.lock = false
        saveGiftConfigToCache()
        (dialog as? ChatInteractionDialog)?.refreshData()
    }

    /**
     * Fills the header from aIDetailsData. It runs after each config result.
     */
    private fun setData() {
        //设置头像
        GlideUtil.loadImage(
            this,
            aIDetailsData?.avatar,
            binding.headImg
        )
        binding.name.setText(aIDetailsData?.aiName)
        //设置背景图片
        if (!TextUtils.isEmpty(aIDetailsData?.bgImg)) {
            loadBackground(aIDetailsData?.bgImg)
        }
        // Only gender 0 shows the boy icon. Any other value, or missing details, shows the girl
        // icon.
        if (aIDetailsData?.gender == 0) {
            binding.gender.setImageResource(R.drawable.ic_gender_boy)
        } else {
            binding.gender.setImageResource(R.drawable.ic_gender_girl)
        }
        binding.hotNum.text = "${aIDetailsData?.intimacyValue} 心动值"

    }

    /**
     * The text is trimmed, so whitespace-only input counts as empty.
     */
    private fun hasInputText(): Boolean = !binding.messageInput.text?.toString()?.trim().isNullOrEmpty()

    private fun updateMoreMenuIcon() {
        // Text wins over the menu state: send icon first, then the shown-menu icon, then the add
        // icon.
        binding.moreMenu.setImageResource(when {
            hasInputText() -> R.drawable.ic_square_send
            binding.bottomMenu.isVisible -> R.drawable.ic_show_menu
            else -> R.drawable.ic_square_add
        })
    }

    private fun onMessageSent() {
        sentMessageCount++
        if (sentMessageCount >= GUIDE_SEND_COUNT) showChatModelGuideDialogOnce()
    }

    /**
     * Compares the stored value with today's date in LocalDate's yyyy-MM-dd form. A blank value
     * never matches.
     */
    private fun isGuideShownToday(dateKey: String): Boolean =
        SpUtil.getStringOrEmpty(this, dateKey).let { it.isNotBlank() && it == todayDate() }

    private fun todayDate(): String = LocalDate.now().toString()

    /**
     * Only hiding the keyboard happens at once. The bubble, the sending flag, the request and the
     * UI refresh wait for the unlock callback. An API error later removes the bubble through
     * rollbackPendingUserMessage.
     */
    private fun sendMessageDirectly(msg: String) {
        hideKeyboard()
        val aiId = aIDetailsData?.id ?: 0
        V5UnlockManager.unlock(
            activity = this,
            point = V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER,
            aiId = aiId.takeIf { it > 0 },
            adTrigger = AdTrigger.AI_SELECT_FIRST_UNLOCK.value
        ) { grant ->
            message = MessageListRequest("user", msg)
            // The user bubble is appended before the reply exists. singleChatResult then appends
            // the answer after it.
            messages.add(message!!)
            // Blocks further sends from the input and the more button until a reply or an error
            // clears it.
            sending = true
            viewModel.singleChatCompletions(
                aiRoleId = aiId,
                text = msg,
                operationId = grant.operationId.ifBlank { UUID.randomUUID().toString() },
                resourceId = grant.resourceId
            )
            mainChatAdapter?.setData(messages)
            mainChatAdapter?.notifyDataSetChanged()
            binding.recyclerView.scrollToPosition(messages.size - 1)
            // A sent message counts as activity: it resumes a paused timer and restarts the
            // 60-second countdown.
            resetInactivityTimer()
            onMessageSent()
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.messageInput.windowToken, 0)
    }

    /**
     * aiId is null when aiAdConfigId is not numeric. In haremJoin, a blank grant resource id falls
     * back to aiAdConfigId.
     */
    private fun showAddHaremDialog() {
        V5UnlockManager.unlock(
            activity = this,
            point = V5UnlockPoint.AI_V5_HAREM_ENTER_PALACE_UNLOCK,
            aiId = aiAdConfigId.toIntOrNull(),
            resourceId = aiAdConfigId,
            adTrigger = AdTrigger.AI_MAIN_CHAT_ADD_HAREM_ADS.value
        ) { grant ->
            viewModel.haremJoin(
                adGroupId = aiAdConfigId,
                operationId = grant.operationId,
                resourceId = grant.resourceId.ifBlank { aiAdConfigId }
            )
        }
    }

    /**
     * Each call builds a new dialog and keeps it, so the success observer can close the one on
     * screen.
     */
    private fun showUnlockDialog() {
        unlockDialog = UnlockDialog(this, aIDetailsData?.continueChatPopup, false)
        unlockDialog!!.setTipListener(object : UnlockDialog.TipListener {
            override fun close() {

                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RENEW_ADS_DIALOG_CLOSE.value, "other",
                    "userClose","续费解锁弹窗","弹框关闭",
                    "","","首页",""
                )

            }

            override fun sure(adGroupId: String, lookAdNum: Int) {

                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RENEW_ADS_DIALOG_CLICK.value, "other",
                    "userClick","续费解锁弹窗","解锁视频点击",
                    "","","首页",""
                )

                // After the reward ad, the delegate calls contentAiAdUnlockDetailAdd with the
                // dialog's ad group id. The result arrives in contentAiAdUnlockDetailAddResult.
                AdShowManager.showRewardAd(
                    this@MainChatActivity,
                    UnlockRewardDelegate(
                        adGroupId,
                        lookAdNum,
                        this@MainChatActivity,
                        adsViewModel,
                        AdTrigger.AI_AGAIN_UNLOCK.value,
                        loadingDialog,
                        { _ ->
                            viewModel.contentAiAdUnlockDetailAdd(
                                aiAdConfigId,
                                "continue",
                                adGroupId,
                                "continue_chat"
                            )
                        }
                    ),
                    false
                )
            }

            override fun loadNativeAd(nativeAdView: FrameLayout) {

            }
        })

        // The show event is reported just before the dialog appears.
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_RENEW_ADS_DIALOG_SHOW.value, "other",
            "userInto","续费解锁弹窗","解锁弹框展示",
            "","","首页",""
        )


        unlockDialog?.show()
    }

    //Vip弹窗
    private fun showGoVipDialog() {
        // Only the goVIP button does anything: it opens VipNewActivity.
        val dialog = VipTipDialog(this)
        dialog.setTipListener(object : VipTipDialog.TipListener {
            override fun goVIP() {
                startActivity(Intent(this@MainChatActivity, VipNewActivity::class.java))
            }

            override fun close() {
            }

            override fun showNativeAdView(adView: FrameLayout?) {

            }

        })
        dialog.show()
    }

    // 【点击聊天】拉起聊天解锁弹窗
    private fun showChatUnlockDialog(type: Int) {
        // A new ad group id goes to ChatUnlockTipListener for the type-0 or type-1 dialog.
        val adId = AdIdGenerator.generateIdForAdGroupId()

        val dialog = ChatUnlockDialog(this, type)
        dialog.setTipListener(ChatUnlockTipListener(type, this, adId))
        dialog.show()
    }

    // 余额不足
    private fun showInsufficientAmountDialog() {
        // Only the main button does anything: it opens the currency purchase dialog.
        val dialog = InsufficientAmountDialog(this)
        dialog.setTipListener(object : InsufficientAmountDialog.TipListener {
            override fun button() {
                showPurchaseCurrencyDialog()
            }

            override fun close() {
            }

            override fun showNativeAdView(adView: FrameLayout?) {
            }

        })
        dialog.show()
    }

    // 购买心动币
    internal fun showPurchaseCurrencyDialog() {
        // Returns while a purchase dialog is already showing, so repeated taps never stack two.
        if (purchaseCurrencyDialog?.isShowing == true) return
        purchaseCurrencyDialog = PurchaseCurrencyDialog(this@MainChatActivity)
        purchaseCurrencyDialog?.apply {
            setTipListener(object : PurchaseCurrencyDialog.TipListener {

                override fun selectPackage(dataBean: CurrencyPackageBean?) {
                }

                override fun clickPackage(dataBean: CurrencyPackageBean?) {
                    val intent = Intent(this@MainChatActivity, VipPayActivity::class.java).apply {
                        putExtra("priceId", dataBean?.id.toString())
                        putExtra("price", dataBean?.price.toString())
                        putExtra("title", "${dataBean?.coin ?: "0"}心动币")
                        putExtra("purchaseSource", "V5_COIN")
                    }
                    // Uses request code 1001, which onActivityResult checks for.
                    startActivityForResult(intent, 1001)

                }

                override fun close() {
                }

            })
        }
        purchaseCurrencyDialog?.show()
    }

    // 心动币支付成功后回调
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful payment shows a toast and closes the purchase dialog. Other results leave
        // it open.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            ToastUtil.showMessage("心动币已到账，消耗心动币即可聊天、播放语音~")
            purchaseCurrencyDialog?.dismiss()
            purchaseCurrencyDialog = null
        }
    }

    internal fun showVipDialogAfterUnlockClose() {
        // Uses ArrearsNoticeDialog with MainChatVipTipListener, which receives the dialog and this
        // activity.
        val dialog = ArrearsNoticeDialog(this)
        dialog.setTipListener(MainChatVipTipListener(dialog, this))
        dialog.show()
    }

    // 惩罚游戏列表回调、解锁单个惩罚游戏
    private fun showPunishmentGameDialog() {
        val aiId = aIDetailsData?.id ?: 0
        // Gender here comes from the role's details, not from the SP key used in
        // applyUnlockStateToGiftList.
        val gender = aIDetailsData?.gender ?: 0
        val giftList = if (gender == 0) giftConfigList?.punishM else giftConfigList?.punishF

        // The list may be null before the gift config or its cache has loaded.
        val chatInteractionDialog = ChatInteractionDialog(this, gender, aiId.toString(), giftList)
        chatInteractionDialog.setGiftClickListener { giftData ->
            if (giftData.lock) {
                getViewModel().behaviorAdd(
                    BehaviorTrigger.AI_PUNISHMENT_GAME_EVENT.value,
                    "other",
                    "other",
                    "单人聊天页",
                    BehaviorTrigger.AI_PUNISHMENT_GAME_EVENT.desc,
                    BehaviorTrigger.AI_PUNISHMENT_GAME_EVENT.desc,
                    "惩罚游戏解锁-${aIDetailsData?.id}-${aIDetailsData?.aiName}-${giftData.giftName}",
                    "首页",
                    ""
                )
                // A successful unlock records gift_unlock_<gender>_<aiId>_<id>, then clears the
                // lock in memory and in the cache.
                V5UnlockManager.unlock(this@MainChatActivity, V5UnlockPoint.AI_V5_PUNISH_GAME, aiId, giftData.id?.toString(), AdTrigger.AI_MAIN_CHAT_PUNISHMENT_GAME_UNLOCK.value) {
                    getViewModel().behaviorAdd(
                        BehaviorTrigger.AI_PUNISHMENT_GAME_EVENT.value,
                        "other",
                        "other",
                        "单人聊天页",
                        BehaviorTrigger.AI_PUNISHMENT_GAME_EVENT.desc,
                        BehaviorTrigger.AI_PUNISHMENT_GAME_EVENT.desc,
                        "惩罚游戏解锁成功-${aIDetailsData?.id}-${aIDetailsData?.aiName}-${giftData.giftName}",
                        "首页",
                        ""
                    )
                    SpUtil.putBoolean(this@MainChatActivity, "gift_unlock_${gender}_${aiId}_${giftData.id}", true)
                    refreshPunishAfterUnlock(giftData, chatInteractionDialog, aiId, gender)
                }
            } else {
                // An unlocked game closes the list and plays its effect, without sound.
                chatInteractionDialog.dismiss()
                // 惩罚游戏播放
                GiftPlayDialog(this@MainChatActivity, giftData.effectUrl).show()
            }
        }
        chatInteractionDialog.show()
    }

    // 聊天模式介绍
    private fun showChatModelGuideDialog() {
        // Confirming opens the mode dialog with the cached mode data.
        val dialog = ChatModelGuideDialog(this)
        dialog.setTipListener(object :
            ChatModelGuideDialog.TipListener {
            override fun confirm() {
                showChangeModelDialog(chatModeUnlockData)
            }

            override fun cancel() {
            }
        })
        dialog.show()
    }

    // 聊天模式
    private fun showChangeModelDialog(modeUnlockData: ChatModeUnlockData?) {
        // With no data, fetches the modes and lets chatModeGetResult, or errorState, open the
        // dialog. Taps while the fetch is pending are ignored.
        if (modeUnlockData == null) {
            if (pendingShowChangeModel) return
            pendingShowChangeModel = true
            getViewModel().chatModeGet(aiAdConfigId.toIntOrNull() ?: 0)
            return
        }
        // A new dialog each time replaces the reference, so later mode results update the newest
        // one.
        changeModelDialog = ChangeModelDialog(this, modeUnlockData).apply {
            setTipListener(object : ChangeModelDialog.TipListener {
                // A tap on a locked mode reports a click event and a change event, then tries to
                // unlock. The label uses names for types 2 and 3 and is empty for other types.
                override fun lookAds(type: Int) {
                    // 上报AI模式点击
                    getViewModel().behaviorAdd(
                        BehaviorTrigger.AI_MODEL_CHANGE_EVENT.value,
                        "other",
                        "userClick",
                        "单人聊天页",
                        BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
                        BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
                        "点击未解锁模式-${aIDetailsData?.id}-${aIDetailsData?.aiName}-${when (type) {2 -> "无限制"
                            3 -> "爱意"
                            else -> ""}}",
                        "首页",
                        ""
                    )
                    getViewModel().behaviorAdd(
                        BehaviorTrigger.AI_MODEL_CHANGE_EVENT.value,
                        "other",
                        "other",
                        "单人聊天页",
                        BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
                        BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
                        "更换模式-${aIDetailsData?.id}-${aIDetailsData?.aiName}-${when (type) {2 -> "无限制"
                            3 -> "爱意"
                            else -> ""}}",
                        "首页",
                        ""
                    )
                    showUnlockModelTipDialog(type)
                }

                override fun button(type: Int) {
                    // 上报AI模式点击保存按钮
                    getViewModel().behaviorAdd(
                        BehaviorTrigger.AI_MODEL_CHANGE_EVENT.value,
                        "other",
                        "userClick",
                        "单人聊天页",
                        BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
                        BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
                        "模式点击保存-${aIDetailsData?.id}-${aIDetailsData?.aiName}-${when (type) {2 -> "无限制"
                            3 -> "爱意"
                            else -> ""}}",
                        "首页",
                        ""
                    )
                    // Type 3 needs a confirmation through TipDialog3 and ChangeModelTipListener.
                    // Other types are saved at once and the dialog is closed.
                    if (type == 3) {
                        val tipDialog = TipDialog3(this@MainChatActivity, "当前模型每条消息需消耗10个心动币,\n确认使用该模型吗?","确定")
                        tipDialog.setTipListener(ChangeModelTipListener(tipDialog, this@MainChatActivity, type))
                        tipDialog.show()
                        return
                    }
                    getViewModel().chatModeSave(aiAdConfigId.toIntOrNull() ?: 0, type)
                    changeModelDialog?.dismiss()
                }
                override fun close() {
                }
            })
        }
        changeModelDialog?.show()
        // 上报AI模式弹窗展示
        getViewModel().behaviorAdd(
            BehaviorTrigger.AI_MODEL_CHANGE_EVENT.value,
            "other",
            "other",
            "单人聊天页",
            BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
            BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
            "更换模式弹窗展示-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
            "首页",
            ""
        )
    }

    // 更换衣服
    private fun openChangeClothes() {
        // Behind the custom-role gate. The album result opens the dress dialog.
        runIfCustomRoleSupported {
            getViewModel().privateAlbumList(aiAdConfigId)
        }
    }

    private fun unlockAndSaveDress(bgUrl: String) {
        // A blank URL does nothing, before any unlock.
        if (bgUrl.isBlank()) return
        V5UnlockManager.unlock(this, V5UnlockPoint.AI_V5_DRESS_CHANGE, aiAdConfigId.toIntOrNull(), null, AdTrigger.AI_MAIN_CHAT_CHANGE_CLOTHES_UNLOCK.value) { grant ->
            if (grant.operationId.isBlank()) {
                ToastUtil.showMessage("解锁信息已失效，请退出重进")
                return@unlock
            }
            getLoadingDialog().show()
            getViewModel().dressChangeSave(aiAdConfigId.toIntOrNull() ?: 0, bgUrl, grant.resourceId, grant.operationId)
        }
    }

    private fun showChangeClothesDialog(dataBean: List<AlbumListData>) {
        changeClothesDialog = ChangeClothesDialog(this, dataBean).apply {
            setTipListener(object : ChangeClothesDialog.TipListener {
                override fun select(data: AlbumListData) {
                    changeClothesDialog?.dismissForSelect()
                    // The image URL is passed as a string into the unlock-then-save flow.
                    unlockAndSaveDress(data.imageUrl.toString())
                }

                override fun showNativeAdView(adView: FrameLayout?) {
                }

                override fun close() {
                }
            })
        }
        changeClothesDialog?.show()
    }

    /**
     * Type 2 needs VIP or the exclusive avatar frame, and type 3 needs VIP. Otherwise a tip dialog
     * appears. Other types do nothing. A granted unlock marks the mode for automatic selection.
     */
    private fun showUnlockModelTipDialog(type: Int) {
        val groupId = AdIdGenerator.generateIdForAdGroupId()
        when (type) {
            2 -> {
                if (App.isVIP() || App.userInfo.hasExclusiveAvatarFrame == true) {
                    pendingUnlockMode = type
                    viewModel.chatModeUnlock(
                        aiAdConfigId.toIntOrNull() ?: 0,
                        groupId,
                        type,
                        1
                    )
                } else {
                    val tipDialog =
                        TipDialog3(
                            this,
                            "成为钻石会员即可解锁本档，由你掌控这段关系的节奏。", "去完成",
                            "与TA的对话，多一分暧昧张力。"
                        )
                    tipDialog.setTipListener(UnlockModelTaskTipListener(tipDialog, this))
                    tipDialog.show()
                }
            }

            3 -> {
                if (App.isVIP()) {
                    pendingUnlockMode = type
                    viewModel.chatModeUnlock(
                        aiAdConfigId.toIntOrNull() ?: 0,
                        groupId,
                        type,
                        1
                    )
                } else {
                    val tipDialog =
                        TipDialog3(
                            this,
                            "开通会员即可畅享高档模型全景演绎，与TA的关系再进一步。", "开通会员",
                            "比普通对话，多一层心跳。"
                        )
                    tipDialog.setTipListener(UnlockModelVipTipListener(tipDialog, this))
                    tipDialog.show()
                }
            }
        }
    }

    // 添加宫殿
    private fun showAddPalaceDialog() {
        // The unlock has no role id and uses the point's code as resource id. Success leads to
        // haremExpandResult, which starts the join unlock.
        V5UnlockManager.unlock(
            this,
            V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK,
            aiId = null,
            resourceId = V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK.code,
            adTrigger = AdTrigger.AI_MAIN_CHAT_ADD_PALACE_UNLOCK.value,
        ) { g -> viewModel.haremExpand(g.operationId, g.resourceId) }
    }

    // 恋爱回忆卡：解锁后生成
    private fun showLoveRecordCardDialog() {
        // The unlock gets the id only when it is positive. loveRecordGenerate always receives the
        // raw id, which may be 0.
        val aiId = aIDetailsData?.id ?: 0
        V5UnlockManager.unlock(
            this,
            V5UnlockPoint.AI_V5_LOVE_RECORD,
            aiId = aiId.takeIf { it > 0 },
            resourceId = aiId.takeIf { it > 0 }?.toString(),
            adTrigger = AdTrigger.AI_MAIN_CHAT_LOVE_RECORD_UNLOCK.value,
        ) { g -> viewModel.loveRecordGenerate(aiId, g.operationId, g.resourceId) }
    }

    // 生成成功后展示恋爱回忆卡
    private fun showLoveRecordCardDialog(data: LoveRecordGenerateData) {
        // Maps the generated fields onto the card: days known, start date (empty when null), total
        // score and four labelled percentages.
        LoveRecordCardDialog(this).apply {
            setData(
                daysKnown = data.acquaintanceDays,
                startDate = data.startDate.orEmpty(),
                totalScore = data.compatibilityPercentage,
                indices = listOf(
                    LoveRecordCardDialog.IndexItem("情绪共鸣", data.emotionalResonancePercentage),
                    LoveRecordCardDialog.IndexItem("沟通默契", data.communicationCompatibilityPercentage),
                    LoveRecordCardDialog.IndexItem("价值观一致", data.valueAlignmentPercentage),
                    LoveRecordCardDialog.IndexItem("未来期待", data.futureExpectationPercentage),
                ),
            )
            setTipListener(LoveRecordCardTipListener())
            show()
        }
    }

    private fun showLoveRecordDialog() {
        lateinit var loveRecordDialog: LoveRecordDialog
        // VIP or a permanent diamond membership picks the variant built with 1.
        val isVIP = App.isVIP() || (App.userInfo.hasPermanentDiamondMember == true)
        loveRecordDialog = if (!isVIP) {
            LoveRecordDialog(this)
        } else {
            LoveRecordDialog(this, 1)
        }
        loveRecordDialog.setTipListener(object : LoveRecordDialog.TipListener {
            override fun share() {
                val text = buildString {
                    append("快来和 ${aIDetailsData?.aiName ?: "AI"} 聊天吧！")
                    if (!TextUtils.isEmpty(aIDetailsData?.introduction)) {
                        append("\n${aIDetailsData?.introduction}")
                    }
                }
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, text)
                    type = "text/plain"
                }
                startActivity(Intent.createChooser(shareIntent, "分享到"))
            }

            override fun download(layout: RelativeLayout?) {
                val target = layout ?: return
                // Q and later save without asking for a permission. Earlier versions need
                // WRITE_EXTERNAL_STORAGE granted first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    doSaveLayoutToGallery(target)
                    return
                }
                if (ContextCompat.checkSelfPermission(
                        this@MainChatActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    doSaveLayoutToGallery(target)
                } else {
                    ActivityCompat.requestPermissions(
                        this@MainChatActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        LOVE_RECORD_PERMISSION_REQUEST_CODE,
                    )
                    // Kept so that onRequestPermissionsResult can save the layout once the
                    // permission is granted.
                    pendingSaveLayout = target
                }
            }

            override fun sure(groupId: String) {
                // After the reward ad, the delegate calls addNum on this dialog.
                AdShowManager.showRewardAd(
                    this@MainChatActivity,
                    LoveRecordRewardDelegate(
                        groupId,
                        this@MainChatActivity,
                        adsViewModel,
                        AdTrigger.AI_MAIN_CHAT_LOVE_RECORD_UNLOCK.value,
                        loadingDialog,
                    ) { loveRecordDialog.addNum() },
                    false
                )
            }

            override fun success() {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_LOVE_RECORD_EVENT.value,
                    "other",
                    "other",
                    "单人聊天页",
                    BehaviorTrigger.AI_LOVE_RECORD_EVENT.desc,
                    BehaviorTrigger.AI_LOVE_RECORD_EVENT.desc,
                    "恋爱记录解锁成功-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                    "首页",
                    ""
                )
            }

            override fun close() {
            }
        })
        loveRecordDialog.show()
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_LOVE_RECORD_EVENT.value,
            "other",
            "other",
            "单人聊天页",
            BehaviorTrigger.AI_LOVE_RECORD_EVENT.desc,
            BehaviorTrigger.AI_LOVE_RECORD_EVENT.desc,
            "恋爱记录解锁展示-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
            "首页",
            ""
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 聊天图片弹窗的存储权限结果也经由这里转发
        ChatPictureDialog.onStoragePermissionResult(requestCode, grantResults)
        if (requestCode == LOVE_RECORD_PERMISSION_REQUEST_CODE) {
            // Only the first grant result is checked. A denial keeps pendingSaveLayout and shows a
            // toast.
            if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                pendingSaveLayout?.let { doSaveLayoutToGallery(it) }
                pendingSaveLayout = null
            } else {
                ToastUtil.showMessage("需要存储权限才能保存图片")
            }
        }
    }

    private fun doSaveLayoutToGallery(layout: View) {
        // A view that has not been laid out yet gives null, so nothing is saved.
        val bitmap = viewToBitmap(layout)
        if (bitmap == null) {
            ToastUtil.showMessage("布局尚未完成绘制")
            return
        }
        // The save runs in lifecycleScope. The toast reports AlbumSaver's boolean result.
        lifecycleScope.launch {
            val ok = AlbumSaver.saveBitmap(this@MainChatActivity, bitmap, "love_record")
            ToastUtil.showMessage(
                if (ok) "图片已保存到相册" else "保存失败，请重试"
            )
        }
    }

    private fun setOnLineTimer() {
        val intimacyConfigData = AppDataManager.intimacyConfigData
        // No config, or a duration of 0 or less, starts no timer, and the bar stays as it is.
        if (intimacyConfigData != null) {
            val duration = intimacyConfigData.companionSingleDuration
            if (duration > 0) {
                // The duration is in minutes, so 5 gives 300 seconds.
                timerTotalSeconds = duration * 60
                timerElapsedSeconds = 0
                isTimerCompleted = false
                binding.progressBar.max = 10000
                binding.progressBar.progress = 0
                binding.progressBarTv.text = "陪伴"
                startTimerCycle()
            }
        }
    }

    private fun startTimerCycle() {
        // Resets the cycle and removes any pending tick and pause, so two cycles never run at
        // once.
        timerElapsedSeconds = 0
        isTimerCompleted = false
        isTimerPaused = false
        timerRunnable?.let { handler.removeCallbacks(it) }
        inactivityRunnable?.let { handler.removeCallbacks(it) }

        timerRunnable = object : Runnable {
            override fun run() {
                timerElapsedSeconds++
                val progressValue =
                    ((timerElapsedSeconds.toFloat() / timerTotalSeconds.toFloat()) * 10000).toInt()
                binding.progressBar.progress = progressValue.coerceAtMost(10000)
                // On completion the tick is not posted again and the inactivity pause is
                // cancelled, so the bar waits at full for a claim.
                if (timerElapsedSeconds >= timerTotalSeconds) {
                    isTimerCompleted = true
                    inactivityRunnable?.let { handler.removeCallbacks(it) }
                    binding.progressBar.progress = 10000
                    binding.progressBarTv.text = "待领取"
                } else {
                    handler.postDelayed(this, 1000L)
                }
            }
        }
        // The first tick comes one second after the start, and the 60-second inactivity countdown
        // starts with it.
        timerRunnable?.let { handler.postDelayed(it, 1000L) }
        startInactivityTimer()
    }

    private fun startInactivityTimer() {
        // Replaces any earlier countdown, so each reset pushes the pause 60 s further away.
        inactivityRunnable?.let { handler.removeCallbacks(it) }
        inactivityRunnable = Runnable { pauseOnlineTimer() }
        handler.postDelayed(inactivityRunnable!!, 60000L)
    }

    // 重置定时器
    private fun resetInactivityTimer() {
        // 计时已结束时不需要重置定时器
        if (isTimerCompleted) return
        if (isTimerPaused) {
            // A send after a pause starts the ticks again from the kept elapsed count.
            resumeOnlineTimer()
        }

        startInactivityTimer()
    }

    private fun pauseOnlineTimer() {
        // Ignored once completed or already paused. It removes only the tick, and the elapsed
        // seconds stay.
        if (isTimerCompleted || isTimerPaused) return
        isTimerPaused = true
        timerRunnable?.let { handler.removeCallbacks(it) }
    }

    private fun resumeOnlineTimer() {
        // Only a paused, unfinished cycle resumes. The tick is removed first, so a single copy
        // gets posted.
        if (isTimerCompleted || !isTimerPaused) return
        isTimerPaused = false
        timerRunnable?.let { handler.removeCallbacks(it) }
        handler.postDelayed(timerRunnable!!, 1000)
    }

    // 停止在线时长统计计时器
    private fun stopOnlineTimer() {
        // Removes both runnables from the handler. The elapsed count and flags keep their values.
        timerRunnable?.let { handler.removeCallbacks(it) }
        inactivityRunnable?.let { handler.removeCallbacks(it) }
    }

    private fun showAginUnlockDialog(num: String) {
        val genAdPlacementCode = AdIdGenerator.generateIdForAdGroupId()
        // num is the intimacy gained from the claim, shown in the dialog. The reward delegate gets
        // its own ad group id.
        val aginUnlockDialog = AginUnlockDialog(this, num)
        aginUnlockDialog.setTipListener(object : AginUnlockDialog.TipListener {
            override fun lookAds() {
                AdShowManager.showRewardAd(
                    this@MainChatActivity,
                    AginUnlockRewardDelegate(
                        genAdPlacementCode,
                        this@MainChatActivity,
                        aginUnlockDialog,
                        adsViewModel,
                        AdTrigger.AI_AGAIN_LOOK.value,
                        loadingDialog
                    ) {
                        // do nothing
                    },
                    false
                )
            }

            override fun close() {

            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {

            }

        })
        aginUnlockDialog.show()
    }

    private fun applyChatBgm(settings: ChatSettingsData) {
        // A blank URL clears chatBgmUrl and releases the player without touching the saved music
        // flag.
        val url = settings.backgroundMusicUrl.orEmpty()
        chatBgmUrl = url.takeIf { it.isNotBlank() }
        if (url.isBlank()) {
            ChatBgmPlayer.release()
            return
        }
        val enabled = settings.backgroundMusicEnabled == true
        // The enabled flag is saved to SP, so onResume can decide on its own whether to play the
        // cached URL.
        SpUtil.putBoolean(this, "chat_setting_music", enabled)
        if (enabled) {
            ChatBgmPlayer.play(url)
        } else {
            ChatBgmPlayer.release()
        }
    }

    override fun onResume() {
        super.onResume()
        // Settings, dress and mode are fetched on every resume, so changes made on other screens
        // appear here.
        viewModel.chatSettingsGet(aiAdConfigId.toLongOrNull() ?: 0L)
        viewModel.dressChangeGet(aiAdConfigId)
        viewModel.chatModeGet(aiAdConfigId.toIntOrNull() ?: 0)

        val url = chatBgmUrl
        val userEnabled = SpUtil.getBoolean(this, "chat_setting_music", false)
        // chatBgmUrl is set only after a settings result, so on the first resume it is null and
        // the player is released until applyChatBgm runs.
        if (userEnabled && !url.isNullOrBlank()) {
            ChatBgmPlayer.play(url)
        } else {
            ChatBgmPlayer.release()
        }
        // After returning from the settings screen, settings are asked for a second time.
        if (chatSettingsDirty) {
            chatSettingsDirty = false
            viewModel.chatSettingsGet(aiAdConfigId.toLongOrNull() ?: 0L)
        }
    }

    override fun onPause() {
        super.onPause()
        // 暂停背景音乐
        ChatBgmPlayer.pause()


    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the background music, the voice player and the video player, then removes both
        // timer runnables from the handler.
        ChatBgmPlayer.release()
        releaseMediaPlayer()
        releaseVideoPlayer()

        // 停止计时器
        stopOnlineTimer()  // 停止在线时长统计计时器

        // Dismisses the purchase dialog only if it is still showing, and drops the reference.
        purchaseCurrencyDialog?.takeIf { it.isShowing }?.dismiss()
        purchaseCurrencyDialog = null
    }

    /**
     * 将 View 转换为 Bitmap
     */
    private fun viewToBitmap(view: View): Bitmap? {
        // Returns null for a view with zero width or height. Otherwise it draws the view's current
        // state into a new ARGB_8888 bitmap of the same size.
        if (view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }
}
