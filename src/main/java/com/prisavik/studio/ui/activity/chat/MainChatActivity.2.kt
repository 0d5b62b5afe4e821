package com.prisavik.studio.ui.activity.chat

import android.media.MediaPlayer
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.prisavik.studio.App
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.IntimacyConfigUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.ChatModeUnlockData
import com.prisavik.studio.data.model.remote.chat.ChatSettingsData
import com.prisavik.studio.data.model.remote.system.GiftConfigData
import com.prisavik.studio.databinding.ActivityMainChatBinding
import com.prisavik.studio.ui.adapter.chat.InspirationSuggestionAdapter
import com.prisavik.studio.ui.adapter.chat.MainChatAdapter
import com.prisavik.studio.ui.dialog.ChatPictureDialog
import com.prisavik.studio.ui.dialog.chat.ChangeModelDialog
import com.prisavik.studio.ui.dialog.home.UnlockDialog
import com.prisavik.studio.viewmodel.chat.ChatViewModel

class MainChatActivity : BaseActivity<ActivityMainChatBinding, ChatViewModel> (){

    companion object

    private val TAG = MainChatActivity::class.java.simpleName

    /** 角色详情数据 */
    private var aIDetailsData: AIDetailsData? = null

    /** 模式切换弹窗 */
    private var changeModelDialog: ChangeModelDialog? = null

    /** 聊天模式解锁数据 */
    private var chatModeUnlockData: ChatModeUnlockData? = null

    /** 聊天设置 */
    private var chatSettings: ChatSettingsData? = null

    /** 当前正在播放语音的消息 id */
    private var currentPlayingMsgId: String? = null

    /** 礼物配置列表 */
    private var giftConfigList: GiftConfigData? = null

    private var mainChatAdapter: MainChatAdapter? = null

    /** 语音播放器 */
    private var mediaPlayer: MediaPlayer? = null

    /** 拿到聊天模式后是否弹出模式切换弹窗 */
    private var pendingShowChangeModel = false

    /** 解锁返回后待选中的模式，0 表示无 */
    private var pendingUnlockMode = 0

    /** 是否正在发送消息 */
    private var sending = false

    /** 对话次数解锁弹窗 */
    private var unlockDialog: UnlockDialog? = null

    private var isTimerCompleted = false    // 倒计时是否完成
    private var isTimerReceive = false      // 是否领取倒计时奖励
    private var isRewardUp = false          // 广告是否看完
    private lateinit var aiAdConfigId: String

    private var roleDetails:String? = null //角色详情

    /** 聊天记录集合 */
    private lateinit var messages: MutableList<MessageListRequest>

    /** 是否自定义角色，列表返回前为 null */
    private var isCustomRole: Boolean? = null

    /** 自定义角色列表接口拉取中标识 */
    private var customRoleLoading: Boolean = false

    /** 灵感推荐回复列表 Adapter */
    private var inspirationAdapter: InspirationSuggestionAdapter? = null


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
            // Both flags are set before flushing, so the pending actions see the final role state
            // and the loading flag already cleared.
            flushCustomRolePendingActions()
        }
        // A failed request counts as "not custom" rather than leaving null. Otherwise the pending
        // actions would wait forever.
        viewModel.customRoleListError.observe(this) {
            isCustomRole = false
            customRoleLoading = false
            flushCustomRolePendingActions()
        }

        // 初始化 获取AI详情 监听器
        viewModel.getAiAdConfigResult.observe(this) { data ->
            Log.d(TAG, "getAiAdConfigResult: $data" + "-----" + AppDataManager.intimacyConfigData)
            aIDetailsData = data
            loadGiftConfigFromCache()
            val intimacyLevel = IntimacyConfigUtil.getCurrentStageLevel(data.intimacyValue)
            binding.intimacyTv.text =
                IntimacyConfigUtil.getIntimacyConfig(data.intimacyValue)?.name + ":  " + data.intimacyValue

            // 设置进度条
            val nextStage = IntimacyConfigUtil.getNextStage(data.intimacyValue)
            // The progress bar is only updated when a next stage with a threshold exists. At the
            // last stage it keeps its previous max and progress.
            nextStage?.threshold?.let {
                binding.intimacyProgressBar.max = it.toInt()
                binding.intimacyProgressBar.setProgress(data.intimacyValue, true)
            }

            LogUtil.d("ChatActivity", "currentIntimacyLevel: $intimacyLevel")

            // The character detail request waits for the AI details. Its result then requests the
            // history with openingRemarks, so the three calls always run in this order.
            viewModel.characterDetail(aiAdConfigId)
            setData()
            // An id that is not numeric is sent as mode id 0.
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
            // roleDetails is built from the non-blank fields only. When every field is blank it
            // becomes an empty string, and the details bubble still gets added to the history.
            data.height?.takeIf { it.isNotBlank() }?.let { infoLines.add("身高：${it} cm") }
            data.age?.takeIf { it.isNotBlank() }?.let { infoLines.add("年龄：${it} 岁") }
            // Only the non-blank measurements are joined. For example, bust "88", blank waist and
            // hip "90" give "三围：88-90". When all three are blank the line is left out.
            listOfNotNull(
                data.bust?.takeIf { it.isNotBlank() },
                data.waist?.takeIf { it.isNotBlank() },
                data.hip?.takeIf { it.isNotBlank() }
            ).takeIf { it.isNotEmpty() }?.let { infoLines.add("三围：${it.joinToString("-")}") }
            data.introduction?.takeIf { it.isNotBlank() }?.let { infoLines.add("简介：${it}") }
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

            // Keep the cached intimacy in step with the boost. The history rebuild compares it
            // with the stage threshold for the exclusive call name.
            aIDetailsData?.intimacyValue = data.currentIntimacy
        }
        // 初始化 增加好感度 监听器
        viewModel.aiIntimacyAddResult.observe(this) { data ->
            Log.d(TAG, "aiIntimacyAddResult: $data")
            AppDataManager.intimacyConfigData?.apply {
                undoneCount = data.undoneCount
            }
            aIDetailsData?.intimacyValue = data.intimacyAfter

            // This block only runs once the countdown has finished and its reward was claimed.
            // isTimerReceive is cleared so that later intimacy results, such as from sending a
            // message, do not repeat it.
            if (isTimerCompleted && isTimerReceive) {
                // 重置
                isTimerReceive = false
                binding.progressBar.progress = 10000
                // With no tasks left the companion timer is hidden. Otherwise a new countdown
                // cycle starts.
                if (data.undoneCount == 0) {
                    binding.progressBarTv.text = "已领取"
                    binding.progressBarLl.visibility = View.GONE
                } else {
                    binding.progressBarTv.text = "陪伴"
                    binding.progressBarLl.visibility = View.VISIBLE
                    startTimerCycle()
                }
            }

            // isRewardUp is consumed here, so the unlock dialog appears once per finished ad.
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
                viewModel.singleChatHistory(1, 20, aiAdConfigId, aIDetailsData?.openingRemarks)
                return@observe
            }

            val newMessage = MessageListRequest(
                role = "assistant",
                content = data.content ?: "",
                msgId = data.recordId?.toString() ?: ""
            )
            // 最后一条为 assistant 消息时先移除
            val lastMessage = messages.lastOrNull()
            // A trailing assistant bubble is replaced rather than followed. Two assistant bubbles
            // never end up at the tail after a reply.
            if (lastMessage?.role == "assistant") {
                messages.removeAt(messages.size - 1)
            }
            messages.add(newMessage)
            mainChatAdapter?.setData(messages)
            mainChatAdapter?.notifyDataSetChanged()
            binding.recyclerView.scrollToPosition(messages.size - 1)
            // sending is cleared only here and in the apiException handler.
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
            dismissLoadingDialog()
            val imgUrl = data.imageUrl
            if (!imgUrl.isNullOrEmpty()) {
                // 在 messages 中更新 recordId 匹配的占位气泡 imageUrl
                val targetRecordId = data.recordId?.toString() ?: ""
                // Only the first bubble whose msgId equals the recordId gets the image. The
                // picture dialog still opens when none matches.
                val idx = messages.indexOfFirst { it.msgId == targetRecordId }
                if (idx >= 0) {
                    // The element is replaced with a copy instead of being changed in place.
                    messages[idx] = messages[idx].copy(imageUrl = imgUrl)
                    mainChatAdapter?.notifyDataSetChanged()
                }
                val dialog = ChatPictureDialog(this, imgUrl)
                dialog.show()
            }
        }

        viewModel.errorState.observe(this) {
            dismissLoadingDialog()
            // 等待弹出模式切换弹窗时请求失败，用已有的模式数据弹出
            if (pendingShowChangeModel) {
                pendingShowChangeModel = false
                showChangeModelDialog(chatModeUnlockData)
            }
        }
        // 初始化 获取用户AI历史信息 监听器
        viewModel.getAiHistoryInfoResult.observe(this) { data ->
            Log.d(TAG, "getAiHistoryInfoResult: $data")
            // The list is rebuilt from scratch in this order: the welcome bubble (only with an
            // introduction), the details bubble, then the records.
            messages.clear()
            // 如果有简介
            if (!TextUtils.isEmpty(aIDetailsData?.introduction)) {
                // The exclusive call name is appended only when intimacy has reached the threshold
                // of stage index 1. For example, with a threshold of 100 and intimacy 120 the
                // sentence is appended, while intimacy 99 gets none.
                val tip = IntimacyConfigUtil.getStageByIndex(1)?.threshold
                val isVip = aIDetailsData?.intimacyValue
                val exclusiveCallNameMsg =
                    if (isVip != null && tip != null && isVip >= tip && !TextUtils.isEmpty(aIDetailsData?.exclusiveCallName)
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

            // The records are reversed, so they are appended in the opposite order to
            // data.records.
            data.records.reversed().forEach { record ->
                val isBQuestion = record.messageType == 2
                val isTransfer = record.messageType == 3
                val qContent = record.userQuestion?.trim() ?: ""
                val aContent = record.aiAnswer?.trim() ?: ""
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
            mainChatAdapter?.setData(messages)
            mainChatAdapter?.notifyDataSetChanged()
            // The details bubble is always added, so the list is never empty here and the position
            // is at least 0.
            binding.recyclerView.scrollToPosition(messages.size - 1)
        }

        viewModel.contentAiAdUnlockDetailAddResult.observe(this) { data ->
            Log.d(TAG, "contentAiAdUnlockDetailAddResult: $data")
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
                unlockDialog?.dismiss()
            }
        }

        viewModel.chatModeUnlockResult.observe(this) { data ->
            changeModelDialog?.setData(data)
            chatModeUnlockData = data
            // 有待选中的模式时，自动选中
            if (pendingUnlockMode != 0) {
                changeModelDialog?.selectMode(pendingUnlockMode)
                pendingUnlockMode = 0
            }
        }

        viewModel.chatModeSaveResult.observe(this) { data ->
            ToastUtil.showMessage("模式更换成功")
            changeModelDialog?.setData(data)
            chatModeUnlockData = data
        }

        viewModel.chatSettingsResult.observe(this) { data ->
            chatSettings = data
            applyChatBgm(data)
            mainChatAdapter?.setChatBubbleStyle(data.aiBubbleStyle(), data.userBubbleStyle())
        }

        viewModel.chatModeGetResult.observe(this) { data ->
            chatModeUnlockData = data
            // The flag is cleared first, so one result opens the dialog only once.
            if (pendingShowChangeModel) {
                pendingShowChangeModel = false
                showChangeModelDialog(data)
            }
        }
        // 衣橱图：私密相册列表返回 → 展示更衣弹窗
        viewModel.privateAlbumListResult.observe(this){data->
            Log.d(TAG, "privateAlbumListResult: $data")
            showChangeClothesDialog(data)
        }
        // 初始化 获取AI换装 监听器
        viewModel.dressChangeGetResult.observe(this) { data ->
            if (!TextUtils.isEmpty(data.dressBgUrl)) {
                loadBackground(data.dressBgUrl)
            }
        }

        viewModel.dressChangeSaveResult.observe(this) { success ->
            loadingDialog.dismiss()
            // Loading is dismissed on both paths. On success the dress is fetched again so the new
            // background gets loaded.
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
            ToastUtil.showMessage("加入成功")
            openHaremPalace()
        }
        // 初始化 检查宫殿权限 监听器：根据检查结果决定跳转到哪个弹窗
        viewModel.haremCheckJoinResult.observe(this) { data ->
            if (data.alreadyJoined) {
                ToastUtil.showMessage("已在后宫中")
                openHaremPalace()
                return@observe
            }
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
            ToastUtil.showMessage("宫殿增加成功")
            showAddHaremDialog()
        }

        // 灵感推荐回复结果：写入 adapter 展示
        viewModel.chatInspireRepliesResult.observe(this) { replies ->
            Log.d(TAG, "chatInspireRepliesResult: $replies")
            inspirationAdapter?.setData(replies)
            inspirationAdapter?.notifyDataSetChanged()

            // 取消Loading，展示列表
            binding.inspirationLoading.visibility = View.GONE
            binding.inspirationRecyclerView.visibility = View.VISIBLE
        }

        // 语音合成结果：有 fileUrl 时创建新 MediaPlayer 自动播放
        viewModel.chatTtsResult.observe(this) { data ->
            Log.d(TAG, "chatTtsResult: $data")
            loadingDialog.dismiss()
            // Any previous player is released first, so only one voice plays at a time.
            releaseMediaPlayer()
            val fileUrl = data.fileUrl
            if (!TextUtils.isEmpty(fileUrl)) {
                try {
                    val player = MediaPlayer()
                    // prepareAsync returns before the source is ready, so playback starts from the
                    // prepared callback.
                    player.setOnPreparedListener { mp ->
                        mp.start()
                    }
                    player.setOnCompletionListener {
                        // 播完后清空 id
                        currentPlayingMsgId = null
                    }
                    player.setOnErrorListener { _, _, _ ->
                        currentPlayingMsgId = null
                        // Returning false makes MediaPlayer also call the completion listener
                        // after an error.
                        false
                    }
                    player.setDataSource(fileUrl)
                    player.prepareAsync()
                    // Assigned only after setDataSource and prepareAsync succeed. If either
                    // throws, mediaPlayer stays null after the release above.
                    mediaPlayer = player
                } catch (e: Exception) {
                    LogUtil.e(TAG, "chatTts init player failed: ${e.message}")
                    currentPlayingMsgId = null
                }
            }
        }

        // 礼物配置列表结果：应用解锁状态并写入缓存
        viewModel.giftConfigListResult.observe(this) { config ->
            Log.d(TAG, "giftConfigListResult: $config")
            giftConfigList = config
            // The unlock state is applied before caching, so the cache holds the list with that
            // state already set.
            applyUnlockStateToGiftList()
            saveGiftConfigToCache()
        }

        // 恋爱记录卡生成结果
        viewModel.loveRecordGenerateResult.observe(this) { data ->
            Log.d(TAG, "loveRecordGenerateResult: $data")
            showLoveRecordCardDialog(data)
        }


        // 初始化 异常消息 监听器
        viewModel.apiException.observe(this) { errorMessage ->
            Log.d(TAG, "apiException: $errorMessage")
            // Every api error ends the send and closes loading, whatever the code.
            sending = false
            dismissLoadingDialog()
            // For codes not listed here, the pending user message is kept and no dialog is shown.
            when (errorMessage.code) {
                400 -> {
                    rollbackPendingUserMessage()
                }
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
                606 -> {
                    rollbackPendingUserMessage()
                    // 根据 noRisk 决定弹窗类型
                    if (App.isNoRisk()) {
                        showChatUnlocDialog(0)
                    } else {
                        showChatUnlocDialog(1)
                    }
                }
                607 -> {
                    rollbackPendingUserMessage()
                    showChatUnlocDialog(1)
                }
                603 -> {
                    rollbackPendingUserMessage()
                    showGoVipDialog()
                }
                609 -> {
                    rollbackPendingUserMessage()
                    // 余额不足：弹充值引导
                    showInsufficientAmountDialog()
                }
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

}
