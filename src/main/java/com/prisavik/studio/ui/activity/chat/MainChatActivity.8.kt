package com.prisavik.studio.ui.activity.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ChatBgmPlayer
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.model.remote.chat.ChatSettingsData
import com.prisavik.studio.databinding.ActivityMainChatBinding
import com.prisavik.studio.ui.dialog.PurchaseCurrencyDialog
import com.prisavik.studio.ui.dialog.chat.AginUnlockDialog
import com.prisavik.studio.viewmodel.chat.ChatViewModel

class MainChatActivity : BaseActivity<ActivityMainChatBinding, ChatViewModel>() {

    companion object

    private val handler = Handler(Looper.getMainLooper())
    private var inactivityRunnable: Runnable? = null

    private var purchaseCurrencyDialog: PurchaseCurrencyDialog? = null

    private var chatBgmUrl: String? = null
    private var chatSettingsDirty = false

    private var timerRunnable: Runnable? = null

    private var isTimerPaused = false
    lateinit var aiAdConfigId: String

    private var isTimerCompleted = false // 标识计时是否已结束


    // 重置定时器
    private fun resetInactivityTimer() {
        // 计时已结束时不需要重置定时器
        if (isTimerCompleted) return
        // User activity also restarts a paused online timer before the inactivity countdown
        // restarts.
        if (isTimerPaused) {
            resumeOnlineTimer()
        }

        startInactivityTimer()
    }

    private fun pauseOnlineTimer() {
        // Repeated pauses, or pauses after completion, are no-ops.
        if (isTimerCompleted || isTimerPaused) return
        isTimerPaused = true
        timerRunnable?.let { handler.removeCallbacks(it) }
    }

    private fun resumeOnlineTimer() {
        if (isTimerCompleted || !isTimerPaused) return
        isTimerPaused = false
        timerRunnable?.let { handler.removeCallbacks(it) }
        // Removing first keeps at most one pending tick. Requires timerRunnable to be set,
        // otherwise this throws.
        handler.postDelayed(timerRunnable!!, 1000)
    }

    // 停止在线时长统计计时器
    private fun stopOnlineTimer() {
        timerRunnable?.let { handler.removeCallbacks(it) }
        inactivityRunnable?.let { handler.removeCallbacks(it) }
    }

    private fun showAginUnlockDialog(num: String) {
        val genAdPlacementCode = AdIdGenerator.generateIdForAdGroupId()
        val aginUnlockDialog = AginUnlockDialog(this, num)
        aginUnlockDialog.setTipListener(object : AginUnlockDialog.TipListener {
            override fun lookAds() {
                AdShowManager.showRewardAd(
                    this@MainChatActivity,
                    object : RewardAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_AGAIN_LOOK.value,
                        loadingDialog,
                        {
                            // do nothing
                        }
                    ) {
                        // Generated once per dialog, so every reward ad opened from it reuses the
                        // same code.
                        override val adGroupId: String = genAdPlacementCode

                        override fun onRewarded() {
                            // Skip dismissing when the activity is finishing.
                            if (!this@MainChatActivity.isFinishing) {
                                aginUnlockDialog.dismiss()
                            }
                        }
                    },
                    false
                )
            }

            override fun close() {

            }

            override fun showNativeAdView(nativeAdView: FrameLayout) {

            }

        })
        aginUnlockDialog.show()
    }

    private fun applyChatBgm(settings: ChatSettingsData) {
        val url = settings.backgroundMusicUrl.orEmpty()
        // A blank URL is stored as null so onResume treats it like a missing one.
        chatBgmUrl = url.takeIf { it.isNotBlank() }
        // A blank URL returns before the music preference is saved, so the previously stored value
        // stays.
        if (url.isBlank()) {
            ChatBgmPlayer.release()
            return
        }
        // A null flag counts as disabled.
        val enabled = settings.backgroundMusicEnabled == true
        SpUtil.putBoolean(this, "chat_setting_music", enabled)
        if (enabled) {
            ChatBgmPlayer.play(url)
        } else {
            ChatBgmPlayer.release()
        }
    }

    override fun onResume() {
        super.onResume()
        // aiAdConfigId must be assigned before onResume. A non-numeric id such as "abc" falls back
        // to 0.
        viewModel.chatSettingsGet(aiAdConfigId.toLongOrNull() ?: 0L)
        viewModel.dressChangeGet(aiAdConfigId)
        viewModel.chatModeGet(aiAdConfigId.toIntOrNull() ?: 0)

        // Null until applyChatBgm has stored a non-blank URL, so the player is released in that
        // case.
        val url = chatBgmUrl
        val userEnabled = SpUtil.getBoolean(this, "chat_setting_music", false)
        if (userEnabled && !url.isNullOrBlank()) {
            ChatBgmPlayer.play(url)
        } else {
            ChatBgmPlayer.release()
        }
        if (chatSettingsDirty) {
            // Cleared before fetching, so each time it is set gives one extra fetch.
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

        ChatBgmPlayer.release()
        releaseMediaPlayer()
        releaseVideoPlayer()

        // 停止计时器
        stopOnlineTimer()  // 停止在线时长统计计时器

        purchaseCurrencyDialog?.takeIf { it.isShowing }?.dismiss()
        purchaseCurrencyDialog = null
    }

    /**
     * 将 View 转换为 Bitmap
     */
    private fun viewToBitmap(view: View): Bitmap? {
        // An unmeasured view has zero size, and createBitmap rejects zero dimensions.
        if (view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }
}
