package com.prisavik.studio.ui.activity.chat

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.AlbumSaver
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.LoveRecordGenerateData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityMainChatBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.dialog.ChatPictureDialog
import com.prisavik.studio.ui.dialog.TipDialog3
import com.prisavik.studio.ui.dialog.chat.LoveRecordCardDialog
import com.prisavik.studio.ui.dialog.chat.LoveRecordDialog
import com.prisavik.studio.viewmodel.chat.ChatViewModel
import kotlinx.coroutines.launch

/**
 * Both this request code and the picture dialog's storage request arrive in
 * onRequestPermissionsResult, so this value must differ from any code that dialog uses.
 */
private const val LOVE_RECORD_PERMISSION_REQUEST_CODE = 0x3E9

class MainChatActivity : BaseActivity<ActivityMainChatBinding, ChatViewModel>() {

    /**
     * Bound to the main looper so the runnables can update binding views directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var timerRunnable: Runnable? = null
    private var inactivityRunnable: Runnable? = null
    private var timerTotalSeconds = 0
    private var timerElapsedSeconds = 0
    private var isTimerPaused = false
    private var isTimerCompleted = false

    private var aIDetailsData: AIDetailsData? = null
    private var aiAdConfigId: String = ""

    companion object


    private var pendingUnlockMode = 0
    /**
     * Type 2 needs VIP or the exclusive avatar frame, type 3 needs VIP; any other type does
     * nothing. A non-numeric ad config id is sent as 0.
     */
    private fun showUnlockModelTipDialog(type: Int) {
        val groupId = AdIdGenerator.generateIdForAdGroupId()
        when (type) {
            2 -> {
                if (App.isVIP() || App.userInfo.hasExclusiveAvatarFrame == true) {
                    // The requested mode is recorded before the unlock request is sent.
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
                    tipDialog.setTipListener(UnlockModelVipTipListener(tipDialog, this))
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
                    tipDialog.setTipListener(UnlockModelTipListener(tipDialog, this))
                    tipDialog.show()
                }
            }
        }
    }

    // 添加宫殿
    private fun showAddPalaceDialog() {
        // The ids the unlock callback returns are passed on to the expansion request.
        V5UnlockManager.unlock(
            this,
            V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK,
            contentId = null,
            contentKey = V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK.code,
            trigger = AdTrigger.AI_MAIN_CHAT_ADD_PALACE_UNLOCK.value,
        ) { g -> viewModel.haremExpand(g.operationId, g.resourceId) }
    }

    // 恋爱回忆卡：解锁后生成
    private fun showLoveRecordCardDialog() {
        // Without loaded details the id is 0; the unlock then gets a null content id and key,
        // while generation still receives 0.
        val aiId = aIDetailsData?.id ?: 0
        V5UnlockManager.unlock(
            this,
            V5UnlockPoint.AI_V5_LOVE_RECORD,
            contentId = aiId.takeIf { it > 0 },
            contentKey = aiId.takeIf { it > 0 }?.toString(),
            trigger = AdTrigger.AI_MAIN_CHAT_LOVE_RECORD_UNLOCK.value,
        ) { g -> viewModel.loveRecordGenerate(aiId, g.operationId, g.resourceId) }
    }

    // 生成成功后展示恋爱回忆卡
    private fun showLoveRecordCardDialog(data: LoveRecordGenerateData) {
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
        // Declared before assignment because the sure() callback below captures it to call addNum.
        lateinit var loveRecordDialog: LoveRecordDialog
        // A permanent diamond member is treated the same as a VIP here.
        val isVIP = App.isVIP() || (App.userInfo.hasPermanentDiamondMember == true)
        loveRecordDialog = if (!isVIP) {
            LoveRecordDialog(this)
        } else {
            LoveRecordDialog(this, 1)
        }
        loveRecordDialog.setTipListener(object : LoveRecordDialog.TipListener {
            override fun share() {
                val text = buildString {
                    // Falls back to "AI" when no name is loaded; the introduction line is added
                    // only when it is non-empty.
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
                // A null layout means there is nothing to save.
                val target = layout ?: return
                // From Android 10 the layout is saved without asking for WRITE_EXTERNAL_STORAGE;
                // older versions check it first.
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
                    // The result arrives later through onRequestPermissionsResult, so setting the
                    // pending layout after the request still happens before it is read.
                    pendingSaveLayout = target
                }
            }

            override fun sure(groupId: String) {
                // The trailing callback adds one to the dialog's count when the reward ad reports
                // back.
                AdShowManager.showRewardAd(
                    this@MainChatActivity,
                    LoveRecordRewardAdStateDelegate(
                        groupId = groupId,
                        context = this@MainChatActivity,
                        adsViewModel = adsViewModel,
                        adSource = AdTrigger.AI_MAIN_CHAT_LOVE_RECORD_UNLOCK.value,
                        loadingDialog = loadingDialog,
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
        // The display event is logged each time the dialog is shown, separately from the
        // unlock-success event.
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
    private var pendingSaveLayout: RelativeLayout? = null

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 聊天图片弹窗的存储权限结果也经由这里转发
        ChatPictureDialog.onStoragePermissionResult(requestCode, grantResults)
        if (requestCode == LOVE_RECORD_PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is cancelled, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                pendingSaveLayout?.let { doSaveLayoutToGallery(it) }
                pendingSaveLayout = null
            } else {
                ToastUtil.showMessage("需要存储权限才能保存图片")
            }
        }
    }

    private fun doSaveLayoutToGallery(layout: View) {
        val bitmap = viewToBitmap(layout)
        // A null bitmap is reported as the layout not yet being drawn.
        if (bitmap == null) {
            ToastUtil.showMessage("布局尚未完成绘制")
            return
        }
        // Runs in lifecycleScope, so the save is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            val ok = AlbumSaver.saveBitmap(
                context = this@MainChatActivity,
                bitmap = bitmap,
                displayName = "love_record",
                mimeType = "image/png",
                subfolder = "LoveRecord",
                format = Bitmap.CompressFormat.PNG,
            )
            ToastUtil.showMessage(
                if (ok) "图片已保存到相册" else "保存失败，请重试"
            )
        }
    }


    private fun setOnLineTimer() {
        val intimacyConfigData = AppDataManager.intimacyConfigData
        if (intimacyConfigData != null) {
            val duration = intimacyConfigData.companionSingleDuration
            if (duration > 0) {
                // The duration is in minutes; 5 gives 300 seconds. A value of zero or less, or
                // missing config, starts no timer.
                timerTotalSeconds = duration * 60
                timerElapsedSeconds = 0
                isTimerCompleted = false
                // Progress uses a 0–10000 scale for finer steps; with 300 total seconds, one tick
                // gives 1/300 × 10000 = 33.
                binding.progressBar.max = 10000
                binding.progressBar.progress = 0
                binding.progressBarTv.text = "陪伴"
                startTimerCycle()
            }
        }
    }

    /**
     * Every cycle starts from zero, and pending ticks and pauses are removed first so two cycles
     * never run at once.
     */
    private fun startTimerCycle() {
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
                // Capped so a rounding overshoot never goes past max.
                binding.progressBar.progress = progressValue.coerceAtMost(10000)
                if (timerElapsedSeconds >= timerTotalSeconds) {
                    isTimerCompleted = true
                    // On completion the inactivity pause is cancelled and the tick is not
                    // reposted, so the bar stays at "待领取".
                    inactivityRunnable?.let { handler.removeCallbacks(it) }
                    binding.progressBar.progress = 10000
                    binding.progressBarTv.text = "待领取"
                } else {
                    // Reposts itself every second until the elapsed count reaches the total.
                    handler.postDelayed(this, 1000L)
                }
            }
        }
        timerRunnable?.let { handler.postDelayed(it, 1000L) }
        startInactivityTimer()
    }

    /**
     * Each call replaces the pending pause, restarting the 60-second countdown.
     */
    private fun startInactivityTimer() {
        inactivityRunnable?.let { handler.removeCallbacks(it) }
        inactivityRunnable = Runnable { pauseOnlineTimer() }
        handler.postDelayed(inactivityRunnable!!, 60000L)
    }

}
