package com.prisavik.studio.ui.activity.chat

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.CustomerUtils
import com.prisavik.studio.common.utils.IntimacyConfigUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.ChatModeUnlockData
import com.prisavik.studio.data.model.remote.chat.ChatSettingsData
import com.prisavik.studio.data.model.remote.system.GiftConfigData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityMainChatBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.activity.RankingActivity
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.activity.role.ChangeNameActivity
import com.prisavik.studio.ui.adapter.chat.MainChatAdapter
import com.prisavik.studio.ui.dialog.GiftPlayDialog
import com.prisavik.studio.ui.dialog.chat.ChatGiftDialog
import com.prisavik.studio.ui.dialog.chat.IntimacyExplanationDialog
import com.prisavik.studio.ui.dialog.handleChatPictureClick
import com.prisavik.studio.viewmodel.chat.ChatViewModel

class MainChatActivity : BaseActivity<ActivityMainChatBinding, ChatViewModel>() {

    companion object

    private var mainChatAdapter: MainChatAdapter? = null
    var aIDetailsData: AIDetailsData? = null
    var aiAdConfigId: String? = null
    private var isRewardUp: Boolean = false
    private var isTimerCompleted: Boolean = false
    private var isTimerReceive: Boolean = false
    private var giftConfigList: GiftConfigData? = null
    private var currentPlayingMsgId: String? = null
    private var mediaPlayer: MediaPlayer? = null
    private var sending: Boolean = false
    private var chatSettingsDirty: Boolean = false

    /** 启动聊天设置 Activity，回传后更新 [chatSettings] 并刷新 */
    private val chatSettingLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // If the result Intent has no settings extra, chatSettings becomes null and
                // replaces the previous value rather than keeping it.
                chatSettings = result.data?.getParcelableExtra(
                    ChatSettingActivity.RESULT_CHAT_SETTINGS,
                    ChatSettingsData::class.java,
                )
                // Set again on a successful result, because the settings now differ from those
                // loaded with the page.
                chatSettingsDirty = true
                refreshData()
                // Unlock settings are requested again for the same aiAdConfigId after a settings
                // change, in addition to the general refresh.
                viewModel.getUnlockSettings(aiAdConfigId)
            }
            // 取消/返回不做处理，静静地停留
        }

    /** 启动转账 Activity */
    private val transferLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                viewModel.intimacyBoost(aIDetailsData?.id.toString(), "other", 0L)
            }
        }

    // 切换对话模式
    private var chatModeUnlockData: ChatModeUnlockData? = null

    // 聊天设置
    private var chatSettings: ChatSettingsData? = null

    override fun initClick() {
        super.initClick()
        // The guide overlay is dismissed by tapping anywhere on it.
        binding.guideLayout.setOnClickListener {
            binding.guideLayout.visibility = View.GONE
        }
        binding.back.setOnClickListener {
            finish()
        }

        // mainChatAdapter starts out null and is reached through a safe call, so it must be
        // assigned before initClick runs. Otherwise no item listener is attached and taps on
        // messages are silently ignored.
        mainChatAdapter?.setOnItemClickListener(object : MainChatAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int, dataBean: MessageListRequest?) {
            }

            override fun onChatPictureClick(position: Int, dataBean: MessageListRequest?) {
                // With no role details, groupId falls back to 0.
                val groupId = aIDetailsData?.id ?: 0
                handleChatPictureClick(this@MainChatActivity, dataBean?.imageUrl, groupId) { result ->
                    showLoadingDialog()
                    // A msgId that is missing or not numeric is sent as 0. The loading dialog is
                    // shown before the request starts.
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
                // A missing intimacy value counts as 0, and renaming needs stage 2 or higher. The
                // exclusiveIdentity button opens the same screen with no stage check.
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

            override fun onPlayVoiceClick(position: Int, dataBean: MessageListRequest?) {
                val msgId = dataBean?.msgId
                if (!msgId.isNullOrEmpty()) {
                    // Tapping the message that is currently playing stops playback. Tapping any
                    // other message, or the same one when it is not playing, requests fresh TTS
                    // audio.
                    if (mediaPlayer?.isPlaying == true && currentPlayingMsgId == msgId) {
                        releaseMediaPlayer()
                        currentPlayingMsgId = null
                        // Redraws every row so the tapped item's play state is cleared.
                        mainChatAdapter?.notifyDataSetChanged()
                    } else {
                        // The id is stored before the TTS request so the response can be matched
                        // to the message that asked for it.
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
                        showChangeModelDialog(chatModeUnlockData)
                    }

                    MainChatAdapter.PlayTipType.INTIMACY -> {
                        // A new ad group id is generated for each ad shown. The same id is passed
                        // to the delegate and to intimacyBoostByAd, so the boost request refers to
                        // this particular ad view.
                        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
                        AdShowManager.showRewardAd(
                            activity = this@MainChatActivity,
                            adStateDelegate = IntimacyRewardDelegate(
                                adGroupId = adGroupId,
                                adsViewModel = getAdsViewModel(),
                                adTriggerValue = AdTrigger.AI_MAIN_CHAT_UP_INTIMACY.value,
                                loadingDialog = loadingDialog,
                                onSendIntimacyBoost = {
                                    viewModel.intimacyBoostByAd(aiAdConfigId, adGroupId)
                                }
                            ),
                            forceShow = false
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
                        // Opens the role center on the private album entry, the same index used by
                        // the album buttons.
                        openRoleCenter(2)
                    }

                    MainChatAdapter.PlayTipType.INTIMATE_SCENE -> {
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
                        // Opens the role center on the moments entry.
                        openRoleCenter(3)
                    }

                    MainChatAdapter.PlayTipType.LOVE_RECORD -> {
                        showLoveRecordCardDialog()
                    }

                    else -> Unit
                }
            }
        })

        binding.headImgCard.setOnClickListener {
            openRoleCenter()
        }
        // Tapping empty page space dismisses the soft keyboard.
        binding.root.setOnClickListener {
            hideKeyboard()
        }
        binding.exclusiveIdentity.setOnClickListener {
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
            // Toggles the top menu between visible and gone.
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
                val msg = binding.messageInput.text?.toString()?.trim()
                // While a send is in flight the input is ignored and the text is kept, because the
                // field is cleared only after sendMessageDirectly is called.
                if (!msg.isNullOrEmpty() && !sending) {
                    sendMessageDirectly(msg)
                    binding.messageInput.text?.clear()
                }
                // Returns true even when nothing is sent (empty text or a send in flight), so the
                // key is consumed and no newline or default action happens.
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
                // The more-menu icon follows the input after every edit, switching between send
                // and menu depending on whether there is text.
                updateMoreMenuIcon()
            }
        })
        binding.inspiration.setOnClickListener {
            // The reverse also holds: opening inspiration hides the bottom menu, and the more-menu
            // icon is refreshed to match.
            hideKeyboard()
            binding.bottomMenu.visibility = View.GONE
            updateMoreMenuIcon()

            if (binding.inspirationLayout.visibility == View.GONE) {
                // 打开
                binding.inspiration.setImageResource(R.drawable.ic_more_send_true)
                binding.inspirationLayout.visibility = View.VISIBLE
                // The spinner shows and the list stays hidden until replies arrive. Replies are
                // requested again on every open and are not cached.
                binding.inspirationLoading.visibility = View.VISIBLE
                binding.inspirationRecyclerView.visibility = View.GONE
                viewModel.chatInspireReplies(aiAdConfigId)
            } else {
                // 关闭灵感面板
                binding.inspiration.setImageResource(R.drawable.ic_more_send)
                binding.inspirationLayout.visibility = View.GONE
            }
        }
        binding.moreMenu.setOnClickListener {
            // This button has two roles. With text in the input it sends the message; with an
            // empty input it toggles the bottom menu. The analytics event below is logged only for
            // the menu toggle.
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
            // Opening or closing the bottom menu always closes the inspiration panel and resets
            // its icon, so the two panels are never open together.
            binding.inspiration.setImageResource(R.drawable.ic_more_send)
            binding.inspirationLayout.visibility = View.GONE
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
            val groupId = aIDetailsData?.id ?: 0
            // giftConfigList may still be null if gift config has not loaded, so the dialog may
            // receive a null gift list.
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
                // A locked gift goes through the unlock flow and stays in the dialog. An unlocked
                // gift closes the dialog and plays its effect and sound.
                if (data.lock) {
                    V5UnlockManager.unlock(
                        this,
                        V5UnlockPoint.AI_V5_GIFT,
                        groupId, data.id,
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
                        // The unlock is remembered per role and gift. For example, groupId 12 and
                        // gift id 5 give the key "gift_unlock_12_5".
                        SpUtil.putBoolean(this, "gift_unlock_${groupId}_${data.id}", true)
                        // The dialog is refreshed in place after a successful unlock, so the gift
                        // can be sent without reopening it.
                        refreshGiftAfterUnlock(data, dialog, groupId.toString())
                    }
                } else {
                    dialog.dismiss()
                    GiftPlayDialog(this, data.effectUrl, data.soundUrl).show()
                }
            }
            dialog.show()
        }
        // 惩罚游戏按钮
        binding.punishmentGame.setOnClickListener {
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
            openRoleCenter(2)
        }
        // 亲密度场景
        binding.intimacyScene.setOnClickListener {
            val intent = Intent(this@MainChatActivity, MainActivity::class.java)
                .putExtra("extra_go_to_home_multi_scene", true)
            startActivity(intent)
        }
        // 排行榜
        binding.ranking.setOnClickListener {
            startActivity(
                Intent(this@MainChatActivity, RankingActivity::class.java).putExtra(
                    "aiAdConfigId", aiAdConfigId
                )
            )
        }
        // 设置按钮
        binding.ivChatSetting.setOnClickListener {
            // Marked dirty before launching, so the flag stays set even when the settings screen
            // returns without RESULT_OK.
            chatSettingsDirty = true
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
            showChangeModelDialog(chatModeUnlockData)
        }
        // 看激励广告提升亲密度
        binding.lookAds.setOnClickListener {
            // Same pattern as the INTIMACY tip: the boost request carries the adGroupId of the ad
            // just shown.
            val adGroupId = AdIdGenerator.generateIdForAdGroupId()
            AdShowManager.showRewardAd(
                activity = this@MainChatActivity,
                adStateDelegate = LookAdsRewardDelegate(
                    adGroupId = adGroupId,
                    adsViewModel = getAdsViewModel(),
                    adTriggerValue = AdTrigger.AI_MAIN_CHAT_UP_INTIMACY.value,
                    loadingDialog = loadingDialog,
                    onSendIntimacyBoost = {
                        viewModel.intimacyBoostByAd(aiAdConfigId, adGroupId)
                    }
                ),
                forceShow = false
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
            val intent = Intent(this@MainChatActivity, TransferActivity::class.java).apply {
                // The role id falls back to 0 when details have not loaded.
                putExtra("aiRoleId", aIDetailsData?.id ?: 0)
                putExtra("aiAdConfigId", aiAdConfigId)
                putExtra("aiAdConfigName", aIDetailsData?.aiName)
                putExtra("aiAdConfigImg", aIDetailsData?.avatar)
            }
            // The transfer screen is launched for a result; only RESULT_OK triggers the intimacy
            // boost.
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
            openChangeClothes()
        }
        // 底部分享
        binding.shareBottom.setOnClickListener {
            // For example, with the name missing and an empty introduction, the text is just "快来和
            // AI 聊天吧！". A non-empty introduction is added on a new line.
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
            // The chooser lets the user pick the target app each time, instead of reusing a
            // default.
            startActivity(Intent.createChooser(shareIntent, "分享到"))
        }
        // 底部举报：打开在线客服
        binding.reportBottom.setOnClickListener {
            CustomerUtils.onLineCustomer(this)
        }

        // 恋爱阶段条：点击弹出规则说明
        binding.intimacyLayout.setOnClickListener {
            // The ad group id is created once when the dialog opens and stays fixed for every tip
            // action taken inside it.
            val adGroupId = AdIdGenerator.generateIdForAdGroupId()
            IntimacyExplanationDialog(this@MainChatActivity).apply {
                setTipListener(IntimacyTipListener(this@MainChatActivity, adGroupId))
            }.show()
        }
        // 在线时长计时：完成后点击领取亲密度
        binding.progressBarLl.setOnClickListener {
            // Taps before the online timer completes do nothing. Once it has completed, the
            // receive and reward flags are set before the intimacy request is sent.
            if (isTimerCompleted) {
                isTimerReceive = true
                isRewardUp = true
                viewModel.aiIntimacyAdd(aiAdConfigId, "online_duration")
            }
        }
    }

}
