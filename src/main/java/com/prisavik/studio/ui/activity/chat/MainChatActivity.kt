package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.graphics.RectF
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.ExoPlayer
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ExoPlayerCacheUtil
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.ChatModeUnlockData
import com.prisavik.studio.data.model.remote.chat.ChatSettingsData
import com.prisavik.studio.data.model.remote.system.GiftConfigData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityMainChatBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.harem.HaremGameListActivity
import com.prisavik.studio.ui.activity.role.RoleCenterActivity
import com.prisavik.studio.ui.adapter.chat.InspirationSuggestionAdapter
import com.prisavik.studio.ui.adapter.chat.MainChatAdapter
import com.prisavik.studio.ui.dialog.PurchaseCurrencyDialog
import com.prisavik.studio.ui.dialog.chat.ChangeClothesDialog
import com.prisavik.studio.ui.dialog.chat.ChangeModelDialog
import com.prisavik.studio.ui.dialog.home.UnlockDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.chat.ChatViewModel
import kotlinx.coroutines.launch

class MainChatActivity : BaseActivity<ActivityMainChatBinding, ChatViewModel>() {
    private val TAG = "MainChatActivity"
    private var messages = mutableListOf<MessageListRequest>()

    private var roleDetails = ""

    internal var aiAdConfigId: String = ""
    private var aIDetailsData: AIDetailsData? = null
    private var message: MessageListRequest? = null
    private var chatSettings: ChatSettingsData? = null
    private var chatSettingsDirty = false
    private var changeModelDialog: ChangeModelDialog? = null
    private var mainChatAdapter: MainChatAdapter? = null
    private var inactivityRunnable: Runnable? = null
    private var chatModeUnlockData: ChatModeUnlockData? = null
    private var inspirationAdapter: InspirationSuggestionAdapter? = null
    private var guideHoleRect: RectF? = null
    private var isRewardUp = false

    private var sending = false
    private var sentMessageCount = 0
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }

    private val roleCenterLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // Checked in order. A deleted role closes the chat even if memory was also
                // cleared, and the config is reloaded only when neither flag is set.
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

    private val transferLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // A missing amount becomes 0.0. The remark may be null.
                val transferAmount = result.data?.getDoubleExtra("transferAmount", 0.0) ?: 0.0
                val transferRemark = result.data?.getStringExtra("transferRemark")

                // A missing role gives 0. A non-positive id is passed to the unlock as null, while
                // aiTransfer still receives roleId as it is.
                val roleId = aIDetailsData?.id ?: 0
                val aiRoleId = roleId.takeIf { it > 0 }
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
                    // The user's transfer bubble is shown before aiTransfer runs, and only after
                    // the unlock callback fires.
                    mainChatAdapter?.setData(messages)
                    mainChatAdapter?.notifyDataSetChanged()
                    binding.recyclerView.scrollToPosition(messages.size - 1)
                    lifecycleScope.launch {
                        viewModel.aiTransfer(roleId, transferAmount, transferRemark, unlock)
                    }
                }
            }
        }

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

    private fun launchRoleCenter(tabPosition: Int) {
        roleCenterLauncher.launch(
            Intent(this, RoleCenterActivity::class.java).apply {
                // The same id goes under two keys, "aiAdConfigId" and "extra_from_chat_role_id".
                putExtra("aiAdConfigId", aiAdConfigId)
                putExtra("extra_tab_position", tabPosition)
                putExtra("extra_from_chat_role_id", aiAdConfigId)
            }
        )
    }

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
            // The join check runs only for loaded details not yet in the harem. Any other case
            // shows the toast and opens the harem list directly.
            if (data != null && !data.joinedHarem) {
                viewModel.haremCheckJoin(aiAdConfigId)
            } else {
                ToastUtil.showMessage("已在后宫中")
                openHaremPalace()
            }
        }
    }

    private fun openHaremPalace() {
        // Without loaded details, the id is parsed from aiAdConfigId, and a non-numeric value
        // gives 0.
        val roleId = aIDetailsData?.id ?: (aiAdConfigId.toIntOrNull() ?: 0)
        val roleName = aIDetailsData?.aiName
        val roleAvatar = aIDetailsData?.avatar
        HaremGameListActivity.start(this, roleId, roleName, roleAvatar)
    }


    private fun clearLocalHistory() {
        // Messages up to and including the last "system" or "details" entry are kept. For [system,
        // details, user, ai] the index is 1, so positions 2 and 3 are removed. With no such entry
        // the index is -1 and the whole list is cleared.
        val lastSystemIndex = messages.indexOfLast { it?.role == "system" || it?.role == "details" }
        // False when the last message is itself "system" or "details", so there is nothing to
        // remove.
        if (lastSystemIndex + 1 < messages.size) {
            messages.subList(lastSystemIndex + 1, messages.size).clear()
            mainChatAdapter?.notifyDataSetChanged()
            if (!messages.isEmpty()) binding.recyclerView.scrollToPosition(messages.size - 1)
        }
    }

    private fun rollbackPendingUserMessage() {
        // Only a trailing "user" message is removed. The adapter is refreshed either way.
        if (!messages.isEmpty() && messages.lastOrNull()?.role == "user") {
            messages.removeAt(messages.size - 1)
        }
        mainChatAdapter?.setData(messages)
        mainChatAdapter?.notifyDataSetChanged()
        if (!messages.isEmpty()) binding.recyclerView.scrollToPosition(messages.size - 1)
    }

    private var pendingShowChangeModel = false
    private var pendingUnlockMode = 0
    private var giftConfigList: GiftConfigData? = null
    private var unlockDialog: UnlockDialog? = null
    private var purchaseCurrencyDialog: PurchaseCurrencyDialog? = null
    private var changeClothesDialog: ChangeClothesDialog? = null
    private var exoPlayer: ExoPlayer? = null
    private var mediaPlayer: MediaPlayer? = null

    private var pendingSaveLayout: RelativeLayout? = null

    // 主界面背景音乐 URL
    private var chatBgmUrl: String? = null

    // 当前正在播放语音的消息 ID
    private var currentPlayingMsgId: String? = null

    // 是否为自建角色: null=未知(未请求或请求中), true=是自建角色, false=不是自建角色
    private var isCustomRole: Boolean? = null
    private var customRoleLoading = false
    private val customRolePendingActions = mutableListOf<() -> Unit>()

    private var isTimerCompleted = false
    private var isTimerReceive = false
    private var timerRunnable: Runnable? = null
    private var timerTotalSeconds = 0
    private var isTimerPaused = false // 暂停状态
    private var timerElapsedSeconds = 0 // 已计时秒数

    /**
     * Runnables posted here run on the main thread, so they may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())


    /**
     * 执行自建角色相关操作前先检查：
     * - null: 异步请求自建角色状态
     * - true: 是自建角色，拦截并提示功能未开放
     * - false: 不是自建角色，执行操作
     */
    private fun runIfCustomRoleSupported(action: () -> Unit) {
        when (isCustomRole) {
            null -> {
                // Queue a re-check rather than the action itself, so the action runs only once the
                // flag is true or false. If it is still null when flushed, the call queues itself
                // again and requests again.
                customRolePendingActions.add { runIfCustomRoleSupported(action) }
                requestCustomRoleListIfNeeded()
            }

            true -> ToastUtil.showMessage(CUSTOM_ROLE_FEATURE_NOT_OPEN_TIP)
            false -> action()
        }
    }

    private fun requestCustomRoleListIfNeeded() {
        // At most one custom-role request runs at a time. Repeated taps while it runs only add
        // more queued actions.
        if (customRoleLoading || isCustomRole != null) return
        customRoleLoading = true
        viewModel.customRoleList()
    }

    private fun flushCustomRolePendingActions() {
        if (customRolePendingActions.isEmpty()) return
        // Copy, then clear, because a queued action may add itself back to the list while the list
        // is being walked.
        val actions = customRolePendingActions.toList()
        customRolePendingActions.clear()
        actions.forEach { it() }
    }

    companion object {
        private const val REQUEST_CODE_STORAGE_PERMISSION = 1001
        private const val CUSTOM_ROLE_FEATURE_NOT_OPEN_TIP = "自建角色该功能未开放，敬请期待~"
        private const val GUIDE_SEND_COUNT = 3
    }
    override fun getViewBinding(): ActivityMainChatBinding {
        return ActivityMainChatBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<ChatViewModel> {
        return ChatViewModel::class.java
    }

    private fun loadBackground(url: String?) {
        val safeUrl = url ?: ""
        // Only a case-insensitive ".mp4" suffix selects video playback. A null url becomes "" and
        // takes the image path.
        if (safeUrl.endsWith(".mp4", ignoreCase = true)) {
            binding.img.visibility = View.GONE
            binding.videoView.visibility = View.VISIBLE
            // The previous player is released before a new one is built, so at most one is held.
            releaseVideoPlayer()
            exoPlayer = ExoPlayerCacheUtil.buildCachedPlayer(this, safeUrl) { error ->
                LogUtil.e(TAG, "Video playback error: ${error.message}")
                releaseVideoPlayer()
                binding.img.visibility = View.VISIBLE
                binding.videoView.visibility = View.GONE
                // If video playback fails, the same URL is handed to Glide as an image.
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

    private fun releaseVideoPlayer() {
        ExoPlayerCacheUtil.releasePlayer(exoPlayer)
        exoPlayer = null
        // The view is detached so it holds no reference to the released player.
        binding.videoView.player = null
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.apply {
            // stop() is called only while playing. reset() and release() follow in every case.
            if (isPlaying) stop()
            reset()
            release()
        }
        // Clearing the field makes a second call skip the apply block.
        mediaPlayer = null
    }
}
