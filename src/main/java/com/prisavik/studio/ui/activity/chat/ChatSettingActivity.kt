/*
 * Shows and edits one role's chat settings. The screen is opened with a role id string and an
 * optional snapshot Bundle from buildIntent. initData paints the snapshot at once, then asks the
 * view model for mode and settings data, and the observers repaint the rows through
 * applyChatSettings. Paid features (voice, persona, dress change, custom-role memory clear) first
 * go through V5UnlockManager.unlock, and its grant callback sends the view-model request with the
 * grant's ids. Fields such as voiceGrant, pendingShowChangeModel, pendingUnlockMode and the
 * custom-role callback queue link each request to its later result, and a successful memory clear
 * is reported back with setResult.
 */
package com.prisavik.studio.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.ChatModeUnlockData
import com.prisavik.studio.data.model.remote.chat.ChatPersonaMaskData
import com.prisavik.studio.data.model.remote.chat.ChatSettingsData
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.data.model.remote.square.TtsSpeakerData
import com.prisavik.studio.data.model.remote.unlock.UnlockGrant
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityChatSettingBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.TaskActivity
import com.prisavik.studio.ui.activity.VipActivity
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.TipDialog3
import com.prisavik.studio.ui.dialog.chat.ChangeClothesDialog
import com.prisavik.studio.ui.dialog.chat.ChangeModelDialog
import com.prisavik.studio.ui.dialog.square.SelectVoiceDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.chat.ChatSettingViewModel
import java.util.UUID

/**
 * Settings screen for one role. It reads the "aiAdConfigId" extra and an optional snapshot Bundle,
 * and reports a successful memory clear to its caller as RESULT_OK with EXTRA_MEMORY_CLEARED set
 * to true.
 */
class ChatSettingActivity : BaseActivity<ActivityChatSettingBinding, ChatSettingViewModel>() {

    /**
     * The voice picker currently on screen, kept so demo results from the view model can reach it.
     * Its dismiss listener clears this field only while it still points to that same dialog.
     */
    private var voiceDialog: SelectVoiceDialog? = null
    /**
     * The speaker matched from settingsVoiceType, or the one the user last picked. Its name is
     * passed to the picker so that entry starts out selected.
     */
    private var selectedSpeaker: TtsSpeakerData? = null
    /**
     * Speakers from the last list response, holding only entries whose code is not blank.
     */
    private var speakerList: List<TtsSpeakerData> = emptyList()
    /**
     * Voice code from the snapshot or the server. It becomes a display name only once speakerList
     * holds a speaker with the same code.
     */
    private var settingsVoiceType: String? = null
    private var changeModelDialog: ChangeModelDialog? = null
    /**
     * Latest mode data from get, unlock or save results. While it is null, showChangeModelDialog
     * fetches it and does not open the dialog.
     */
    private var chatModeUnlockData: ChatModeUnlockData? = null
    /**
     * Mode (2 or 3) whose unlock request is in flight, or 0 for none. It is set before
     * chatModeUnlock is called and consumed by the unlock result observer, which selects that mode
     * in the dialog.
     */
    private var pendingUnlockMode: Int = 0
    /**
     * True while a chatModeGet was sent only so the mode dialog can open. It is cleared by the
     * next mode result or errorState; only the mode result then opens the dialog.
     */
    private var pendingShowChangeModel: Boolean = false
    private var changeClothesDialog: ChangeClothesDialog? = null
    /**
     * Set by the voice unlock callback and cleared by the next speaker list result. Only a result
     * that arrives while it is set opens the picker.
     */
    private var voiceGrant: UnlockGrant? = null
    private var musicEnabled: Boolean = false
    /**
     * Null until the snapshot or the server supplies a value.
     */
    private var longMemoryEnabled: Boolean? = null
    private var personaMask: ChatPersonaMaskData? = null
    /**
     * Null means the role's kind is not known yet. It becomes true or false after the custom role
     * list loads, and a failed load counts as false.
     */
    private var isCustomRole: Boolean? = null
    /**
     * True while a customRoleList request is in flight, so a second request is never sent.
     */
    private var customRoleLoading: Boolean = false
    /**
     * Callbacks waiting for isCustomRole. applyCustomRoleState runs each of them once and then
     * empties the list.
     */
    private val customRolePendingChecks = mutableListOf<(Boolean) -> Unit>()
    /**
     * Shared ads view model from App, resolved on first use, which is when an ad is first shown.
     */
    private val adsViewModel: AdsViewModel by lazy {
        App.adsViewModel
    }

    /**
     * Parsed from the "aiAdConfigId" extra. It is 0 when the extra is missing or not numeric, and
     * most server calls are skipped unless it is positive.
     */
    private var roleId: Int = 0

    override fun getViewBinding(): ActivityChatSettingBinding =
        ActivityChatSettingBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<ChatSettingViewModel> =
        ChatSettingViewModel::class.java

    override fun initData() {
        super.initData()
        FontManager.applyFont(binding.title, 2)
        // Starts the switch at off, so a snapshot without a music key leaves it off.
        musicEnabled = false
        binding.switchMusic.isSelected = false
        // For example, "42" gives 42, while "abc" or a missing extra gives 0.
        roleId = intent.getStringExtra("aiAdConfigId")?.toIntOrNull() ?: 0
        // Paints the values cached by the caller so the rows show text before any network reply.
        applySettingsSnapshot(intent.getBundleExtra(EXTRA_SETTINGS_SNAPSHOT))
        updateSettingDots()
        // Hides the memory upsell for VIP users. onResume runs this again.
        applyMemoryVisibility()
        // Both requests need a positive role id. Their results reach the observers registered
        // below.
        if (roleId > 0) {
            viewModel.chatModeGet(roleId)
            viewModel.chatSettingsGet(roleId)
        }
        viewModel.chatSettingsGetResult.observe(this) { settings ->
            applyChatSettings(settings)
        }
        viewModel.clearMemoryResult.observe(this) { success ->
            ToastUtil.showMessage(if (success) "清除成功" else "清除失败")
            if (success) {
                // Tells the launching screen that memory was cleared. This happens only on
                // success.
                setResult(RESULT_OK, Intent().putExtra(EXTRA_MEMORY_CLEARED, true))
            }
        }
        // Any emission here counts as success, so this path has no failure toast.
        viewModel.customRoleClearMemoryResult.observe(this) {
            ToastUtil.showMessage("清除成功")
            setResult(RESULT_OK, Intent().putExtra(EXTRA_MEMORY_CLEARED, true))
        }
        viewModel.customRoleListResult.observe(this) { roles ->
            val isCustom = roles.any { it.id == roleId.toString() }
            applyCustomRoleState(isCustom)
        }
        viewModel.customRoleListError.observe(this) {
            // A failed load is treated as "not custom" so queued callbacks still run and fall back
            // to the regular flows.
            applyCustomRoleState(false)
        }
        viewModel.chatSettingsUpdateResult.observe(this) { settings ->
            applyChatSettings(settings)
        }
        // After a failed update (for example after the music switch was flipped on screen), the
        // settings are fetched again so the screen returns to the server's state.
        viewModel.chatSettingsUpdateError.observe(this) { message ->
            ToastUtil.showMessage(message)
            if (roleId > 0) {
                viewModel.chatSettingsGet(roleId)
            }
        }
        viewModel.ttsSpeakerListResult.observe(this) { speakers ->
            speakerList = speakers.orEmpty().filter { it.code.isNotBlank() }
            bindVoiceName()
            // Opens the picker only for the list requested after a voice grant. voiceGrant is
            // reset first, so a later emission does not reopen it.
            if (voiceGrant != null) {
                voiceGrant = null
                if (speakerList.isEmpty()) {
                    ToastUtil.showMessage("暂无可选音色")
                } else {
                    showVoiceDialog()
                }
            }
        }
        viewModel.ttsSpeakerDemoResult.observe(this) { result ->
            voiceDialog?.onDemoReady(result.first, result.second)
        }
        viewModel.ttsSpeakerDemoError.observe(this) {
            voiceDialog?.onDemoFailed()
        }
        viewModel.chatModeGetResult.observe(this) { data ->
            chatModeUnlockData = data
            // If the mode dialog was waiting for this data, it opens now.
            if (pendingShowChangeModel) {
                pendingShowChangeModel = false
                showChangeModelDialog(data)
            }
        }
        viewModel.errorState.observe(this) {
            // On an error while waiting, the dialog still opens with the cached data. If that data
            // is null, nothing opens, and the next tap on the row fetches the mode data again.
            if (pendingShowChangeModel) {
                pendingShowChangeModel = false
                chatModeUnlockData?.let { showChangeModelDialog(it) }
            }
        }
        viewModel.chatModeUnlockResult.observe(this) { data ->
            changeModelDialog?.setData(data)
            chatModeUnlockData = data
            if (pendingUnlockMode != 0) {
                changeModelDialog?.selectMode(pendingUnlockMode)
                pendingUnlockMode = 0
            }
        }
        viewModel.chatModeSaveResult.observe(this) { data ->
            ToastUtil.showMessage("模式更换成功")
            changeModelDialog?.setData(data)
            chatModeUnlockData = data
            if (roleId > 0) {
                // Fetches the settings again so the reply mode row picks up the new chatModeName.
                viewModel.chatSettingsGet(roleId)
            }
        }
        viewModel.dressChangeSaveResult.observe(this) { isSuccess ->
            loadingDialog.dismiss()
            if (isSuccess) {
                // 保存成功，关闭当前Dialog
                if (changeClothesDialog?.isShowing == true) {
                    changeClothesDialog?.dismissForSelect()
                }
                finish()  // 关闭ChatSettingActivity
            } else {
                ToastUtil.showMessage("更衣失败，请稍后重试")
            }


        }
        viewModel.dressChangeSaveError.observe(this) { errorMsg ->
            loadingDialog.dismiss()
            ToastUtil.showMessage("更衣失败，请稍后重试")
        }
        viewModel.privateAlbumListResult.observe(this) { albumList ->
            showChangeClothesDialog(albumList)
        }
        if (roleId > 0) {
            // Loads the custom-role state ahead of time so later row clicks can be answered
            // without waiting.
            requestCustomRoleListIfNeeded()
        }
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.switchMusic.setOnClickListener {
            // Toggles from the stored field rather than from the view's selected state.
            updateMusicSwitch(!musicEnabled)
        }
        binding.rowVoice.setOnClickListener {
            // The picker opens only later, after the unlock grant and then the speaker list
            // arrive.
            requestVoiceUnlock()
        }
        binding.rowBubble.setOnClickListener {
            markDotClicked("chat_setting_bubble_dot_clicked", binding.ivBubbleDot)
            // Passes on the raw extra string, not the parsed roleId.
            startActivity(
                Intent(this, ChatBubbleSettingActivity::class.java).putExtra(
                    "aiAdConfigId",
                    intent.getStringExtra("aiAdConfigId")
                )
            )
        }
        binding.rowReplyMode.setOnClickListener {
            markDotClicked("chat_setting_reply_mode_dot_clicked", binding.ivReplyModeDot)
            changeModel()
        }
        binding.rowClothes.setOnClickListener {
            changeClothes()
        }
        binding.rowPersona.setOnClickListener {
            openPersonaSetting()
        }
        // The clear-memory and memory rows share one dot key, so clicking either one hides the dot
        // for both.
        binding.rowClearMemory.setOnClickListener {
            markDotClicked("chat_setting_memory_dot_clicked", binding.ivMemoryDot)
            // Waits for the custom-role state when it is unknown. Custom roles use the
            // unlock-gated clear, and other roles use the plain confirm dialog.
            ensureCustomRoleState { isCustom ->
                if (isCustom) {
                    startCustomRoleClearMemory()
                } else {
                    showClearMemoryDialog()
                }
            }
        }
        binding.rowMemory.setOnClickListener {
            markDotClicked("chat_setting_memory_dot_clicked", binding.ivMemoryDot)
            startActivity(Intent(this, VipNewActivity::class.java))
        }
    }

    /**
     * Hides the memory title and card for VIP users. It runs again in onResume, so a change in VIP
     * status after visiting VipNewActivity shows on return.
     */
    private fun applyMemoryVisibility() {
        val visible: Int
        if (App.isVIP()) {
            visible = View.GONE
        } else {
            visible = View.VISIBLE
        }
        binding.layoutMemoryTitle.visibility = visible
        binding.layoutMemoryCard.visibility = visible
    }

    private fun updateSettingDots() {
        binding.ivBubbleDot.visibility = dotVisibility("chat_setting_bubble_dot_clicked")
        binding.ivReplyModeDot.visibility = dotVisibility("chat_setting_reply_mode_dot_clicked")
        binding.ivMemoryDot.visibility = dotVisibility("chat_setting_memory_dot_clicked")
    }

    /**
     * A dot is visible until its key has been stored as true. A missing key reads as false, so the
     * dot shows.
     */
    private fun dotVisibility(spKey: String): Int =
        if (SpUtil.getBoolean(this, spKey, false)) View.GONE else View.VISIBLE

    /**
     * One-shot: once the key is true, later clicks neither write it again nor touch the view.
     */
    private fun markDotClicked(spKey: String, dot: View) {
        if (SpUtil.getBoolean(this, spKey, false)) return
        SpUtil.putBoolean(this, spKey, true)
        dot.visibility = View.GONE
    }

    private fun requestVoiceUnlock() {
        // For roleId 0, both the character id and the target id are null. For 42, they are 42 and
        // "42".
        val charId = roleId.takeIf { it > 0 }
        val targetId = charId?.toString()
        V5UnlockManager.unlock(
            activity = this,
            point = V5UnlockPoint.AI_V5_VOICE_SELECTION,
            aiId = charId,
            resourceId = targetId,
            adTrigger = AdTrigger.AI_MAIN_CHAT_VOICE_UNLOCK.value
        ) { grant ->
            voiceGrant = grant
            // Uses the grant's operation id when it is not blank, and otherwise a new random UUID.
            val operationId = grant.operationId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
            viewModel.ttsSpeakerList(grant.resourceId, operationId)
        }
    }

    /**
     * Logs the click, then opens the mode dialog or defers it until mode data arrives.
     */
    private fun changeModel() {
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
            "other",
            "userClick",
            "单人聊天设置页",
            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
            "点击聊天设置更换模式-${roleId}",
            "首页",
            ""
        )
        showChangeModelDialog(chatModeUnlockData)
    }
    /**
     * The parameter hides the field of the same name. With null data, one fetch is started (never
     * a second while one is pending, and none when roleId is 0) and the method returns. The mode
     * result observer then calls back in.
     */
    private fun showChangeModelDialog(chatModeUnlockData: ChatModeUnlockData?) {
        if (chatModeUnlockData == null) {
            if (!pendingShowChangeModel && roleId > 0) {
                pendingShowChangeModel = true
                viewModel.chatModeGet(roleId)
            }
            return
        }
        // Builds a new dialog on each call. The field points to the newest one, which the unlock
        // and save observers update.
        changeModelDialog = ChangeModelDialog(this, chatModeUnlockData)
        changeModelDialog?.setTipListener(object : ChangeModelDialog.TipListener {
            override fun close() {}

            // Saves an unlocked mode. Type 3 first needs confirmation in a cost dialog, and all
            // other types are saved at once. In both cases the mode dialog is dismissed right
            // after the save request.
            override fun button(type: Int) {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_MODEL_CHANGE_EVENT.value,
                    "other",
                    "userClick",
                    "单人聊天页",
                    BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
                    BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
                    "模式点击保存-${roleId}-${
                        when (type) {
                            2 -> "无限制"
                            3 -> "爱意"
                            else -> ""
                        }
                    }",
                    "首页",
                    ""
                )
                if (type == 3) {
                    val dialog = TipDialog3(
                        this@ChatSettingActivity,
                        "当前模型每条消息需消耗10个心动币,\n确认使用该模型吗?",
                        "确定"
                    )
                    dialog.setTipListener(object : TipDialog3.TipListener {
                        override fun confirm() {
                            dialog.dismiss()
                            // The save and the closing of the mode dialog happen only when the
                            // user confirms.
                            viewModel.chatModeSave(roleId, type)
                            changeModelDialog?.dismiss()
                        }

                        override fun showNativeAdView(nativeAdView: FrameLayout?) {
                            // Fills the tip dialog's ad container with a native ad, reported under
                            // the AI_TIP_DIALOG_BOTTOM trigger.
                            AdShowManager.showNativeAd(
                                activity = this@ChatSettingActivity,
                                container = nativeAdView as FrameLayout,
                                delegate = object : NativeAdStateDelegate(
                                    viewModel = adsViewModel,
                                    triggerPoint = AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                                ) {},
                                isVip = App.isVIP()
                            )
                        }
                    })
                    dialog.show()
                } else {
                    viewModel.chatModeSave(roleId, type)
                    changeModelDialog?.dismiss()
                }
            }

            // Called for a locked mode. It logs a click event and a change event, then shows the
            // unlock path for that type.
            override fun lookAds(type: Int) {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_MODEL_CHANGE_EVENT.value,
                    "other",
                    "userClick",
                    "单人聊天页",
                    BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
                    BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
                    "点击未解锁模式-${roleId}-${
                        when (type) {
                            2 -> "无限制"
                            3 -> "爱意"
                            else -> ""
                        }
                    }",
                    "首页",
                    ""
                )
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_MODEL_CHANGE_EVENT.value,
                    "other",
                    "other",
                    "单人聊天页",
                    BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
                    BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
                    "更换模式-${roleId}-${
                        when (type) {
                            2 -> "无限制"
                            3 -> "爱意"
                            else -> ""
                        }
                    }",
                    "首页",
                    ""
                )
                showUnlockModelTipDialog(type)
            }
        })
        changeModelDialog?.show()
        // The display event is logged after show has been called.
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_MODEL_CHANGE_EVENT.value,
            "other",
            "other",
            "单人聊天页",
            BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
            BehaviorTrigger.AI_MODEL_CHANGE_EVENT.desc,
            "更换模式弹窗展示-${roleId}",
            "首页",
            ""
        )
    }

    /**
     * Each call creates a new ad group id for the unlock request. Type 2 unlocks for VIP users or
     * users with the exclusive avatar frame, and others are sent to TaskActivity. Type 3 unlocks
     * only for VIP users, and others are sent to VipActivity. Any other type does nothing.
     */
    private fun showUnlockModelTipDialog(type: Int) {
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()

        when (type) {
            2 -> {
                // 无限制
                val isDiamond =
                    App.isVIP() || App.getUserInfo().hasExclusiveAvatarFrame == true

                if (isDiamond) {
                    // Set before the request so the unlock result observer can select this mode.
                    pendingUnlockMode = type
                    viewModel.chatModeUnlock(roleId, adGroupId, type, 1)
                } else {
                    val tipDialog = TipDialog3(
                        this,
                        "成为钻石会员即可解锁本档，由你掌控这段关系的节奏。",
                        "去完成",
                        "与TA的对话，多一分暧昧张力。"
                    )
                    tipDialog.setTipListener(object : TipDialog3.TipListener {
                        override fun confirm() {
                            tipDialog.dismiss()
                            startActivity(Intent(this@ChatSettingActivity, TaskActivity::class.java))
                        }

                        override fun showNativeAdView(nativeAdView: FrameLayout?) {
                            AdShowManager.showNativeAd(
                                activity = this@ChatSettingActivity,
                                container = nativeAdView as FrameLayout,
                                delegate = object : NativeAdStateDelegate(
                                    viewModel = adsViewModel,
                                    triggerPoint = AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                                ) {},
                                isVip = App.isVIP()
                            )
                        }
                    })
                    tipDialog.show()
                }
            }

            3 -> {
                // 爱意
                if (App.isVIP()) {
                    pendingUnlockMode = type
                    viewModel.chatModeUnlock(roleId, adGroupId, type, 1)
                } else {
                    val tipDialog = TipDialog3(
                        this,
                        "开通会员即可畅享高档模型全景演绎，与TA的关系再进一步。",
                        "开通会员",
                        "比普通对话，多一层心跳。"
                    )
                    tipDialog.setTipListener(object : TipDialog3.TipListener {
                        override fun confirm() {
                            tipDialog.dismiss()
                            startActivity(Intent(this@ChatSettingActivity, VipActivity::class.java))
                        }

                        override fun showNativeAdView(nativeAdView: FrameLayout?) {
                            AdShowManager.showNativeAd(
                                activity = this@ChatSettingActivity,
                                container = nativeAdView as FrameLayout,
                                delegate = object : NativeAdStateDelegate(
                                    viewModel = adsViewModel,
                                    triggerPoint = AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                                ) {},
                                isVip = App.isVIP()
                            )
                        }
                    })
                    tipDialog.show()
                }
            }
        }
    }

    /**
     * Logs the click, then waits for the custom-role state. Custom roles get a "not available"
     * toast. Other roles load the private album list, and its observer opens the clothes picker.
     */
    private fun changeClothes() {
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.value,
            "other",
            "userClick",
            "单人聊天设置页",
            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
            BehaviorTrigger.AI_MAIN_CHAT_CLICK_EVENT.desc,
            "点击聊天设置更衣-${roleId}",
            "首页",
            ""
        )
        ensureCustomRoleState { isCustom ->
            if (isCustom) {
                ToastUtil.showMessage(CUSTOM_ROLE_FEATURE_NOT_OPEN_TIP)
            } else {
                viewModel.privateAlbumList(roleId.toString())
            }
        }
    }

    /**
     * A blank URL stops the method before any unlock. The grant callback also stops, with a toast,
     * when the grant has no operation id, so no save is sent without one.
     */
    private fun unlockAndSaveDress(bgUrl: String) {
        if (bgUrl.isBlank()) return
        V5UnlockManager.unlock(
            activity = this,
            point = V5UnlockPoint.AI_V5_DRESS_CHANGE,
            aiId = roleId,
            resourceId = null,
            adTrigger = AdTrigger.AI_MAIN_CHAT_CHANGE_CLOTHES_UNLOCK.value
        ) { grant ->
            if (grant.operationId.isNullOrBlank()) {
                ToastUtil.showMessage("解锁信息已失效，请退出重进")
                return@unlock
            }
            // Shown before the save. The dress change result and error observers dismiss it.
            loadingDialog.show()
            viewModel.dressChangeSave(
                roleId = roleId,
                bgUrl = bgUrl,
                resourceId = grant.resourceId,
                operationId = grant.operationId
            )
        }
    }

    /**
     * The dialog is kept in a field so the save result observer can close it if it is still
     * showing.
     */
    private fun showChangeClothesDialog(dataBean: List<AlbumListData>) {
        changeClothesDialog = ChangeClothesDialog(this, dataBean).apply {
            setTipListener(object : ChangeClothesDialog.TipListener {
                override fun select(data: AlbumListData) {
                    // 关闭当前Dialog
                    changeClothesDialog?.dismissForSelect()
                    unlockAndSaveDress(data.imageUrl.toString())
                }

                override fun close() {
                    // Closing the picker shows an interstitial ad with a loading state.
                    AdShowManager.showIntersAd(
                        activity = this@ChatSettingActivity,
                        delegate = object : IntersAdStateDelegate(
                            viewModel = adsViewModel,
                            triggerPoint = AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value,
                            loadingDialog = loadingDialog
                        ) {},
                        isVip = App.isVIP()
                    )
                }

                override fun showNativeAdView(nativeAdView: FrameLayout?) {
                    AdShowManager.showNativeAd(
                        activity = this@ChatSettingActivity,
                        container = nativeAdView as FrameLayout,
                        delegate = object : NativeAdStateDelegate(
                            viewModel = adsViewModel,
                            triggerPoint = AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                        ) {},
                        isVip = App.isVIP()
                    )
                }
            })
        }
        changeClothesDialog?.show()
    }

    /**
     * The picker starts with the current speaker's name selected. Picking a speaker updates the
     * label at once, and then sends the voice code to the server when roleId is positive.
     */
    private fun showVoiceDialog() {
        val dialog = SelectVoiceDialog(this, speakerList, selectedSpeaker?.speakerName)
        dialog.setOnVoiceSelected { speaker ->
            selectedSpeaker = speaker
            binding.voiceName.text = speaker.speakerName.orEmpty()
            if (roleId > 0) {
                viewModel.chatSettingsUpdate(roleId, voiceType = speaker.code)
            }
        }
        dialog.setOnDemoClick { speaker ->
            viewModel.ttsSpeakerPlayDemo(speaker.code)
        }
        // The identity check stops an older dialog's dismissal from clearing the field after a
        // newer picker has replaced it.
        dialog.setOnDismissListener { if (voiceDialog === dialog) voiceDialog = null }
        voiceDialog = dialog
        dialog.show()
    }

    /**
     * Unlocks persona editing. Character and target ids are null when roleId is not positive, and
     * the grant is passed on to the persona screen.
     */
    private fun openPersonaSetting() {
        V5UnlockManager.unlock(
            activity = this,
            point = V5UnlockPoint.AI_V5_PERSONA_SETTING,
            aiId = roleId.takeIf { it > 0 },
            resourceId = roleId.takeIf { it > 0 }?.toString(),
            adTrigger = AdTrigger.AI_MAIN_CHAT_PERSONA_UNLOCK.value
        ) { grant ->
            startPersonaSetting(grant)
        }
    }

    /**
     * Sends the current persona text (empty strings when there is none) and the grant ids. A
     * RESULT_OK reply makes onActivityResult fetch the settings again.
     */
    private fun startPersonaSetting(grant: UnlockGrant) {
        startActivityForResult(
            Intent(this, PersonaSettingActivity::class.java).apply {
                putExtra("aiAdConfigId", roleId.toString())
                putExtra("personaDescription", personaMask?.description.orEmpty())
                putExtra("personaPreference", personaMask?.preference.orEmpty())
                putExtra("v5OperationId", grant.operationId)
                putExtra("v5ResourceId", grant.resourceId)
            },
            REQUEST_PERSONA
        )
    }

    /**
     * Updates the field, the switch and the local preference first, then the server. On failure,
     * the update error observer fetches the server state again.
     */
    private fun updateMusicSwitch(isOn: Boolean) {
        musicEnabled = isOn
        binding.switchMusic.isSelected = isOn
        SpUtil.putBoolean(this, "chat_setting_music", isOn)
        if (roleId > 0) {
            viewModel.chatSettingsUpdate(roleId, musicEnabled = isOn)
        }
    }

    /**
     * Answers at once when the state is known. Otherwise the callback is queued, and a request is
     * sent only if none is in flight. For example, two taps before the response give two queued
     * callbacks and a single request.
     */
    private fun ensureCustomRoleState(onResult: (Boolean) -> Unit) {
        isCustomRole?.let {
            onResult(it)
            return
        }
        customRolePendingChecks.add(onResult)
        requestCustomRoleListIfNeeded()
    }

    /**
     * Does nothing while a request is loading or once the answer is known.
     */
    private fun requestCustomRoleListIfNeeded() {
        if (customRoleLoading || isCustomRole != null) return
        customRoleLoading = true
        viewModel.customRoleList()
    }

    /**
     * Stores the answer before running callbacks, so any ensureCustomRoleState call made inside a
     * callback is answered at once. The queue is copied and cleared first, so each waiting
     * callback runs exactly once.
     */
    private fun applyCustomRoleState(isCustom: Boolean) {
        isCustomRole = isCustom
        customRoleLoading = false
        if (customRolePendingChecks.isNotEmpty()) {
            val callbacks = customRolePendingChecks.toList()
            customRolePendingChecks.clear()
            callbacks.forEach { it(isCustom) }
        }
    }

    private fun startCustomRoleClearMemory() {
        // Does nothing without a valid role. No ad trigger is passed to this unlock.
        if (roleId <= 0) return
        V5UnlockManager.unlock(
            activity = this,
            point = V5UnlockPoint.AI_V5_CUSTOM_ROLE_CLEAR_MEMORY,
            aiId = roleId,
            resourceId = roleId.toString()
        ) { grant ->
            showCustomRoleClearMemoryConfirmDialog(grant)
        }
    }

    /**
     * Sends the grant's resource id, or the role id string when that is null or blank. For
     * example, with roleId 42 and no resource id, "42" is sent.
     */
    private fun showCustomRoleClearMemoryConfirmDialog(grant: UnlockGrant) {
        val dialog = TipDialog3(this, "清除聊天内容后将无法恢复", "确认清除", "是否要清除和当前角色的聊天内容")
        dialog.setTipListener(object : TipDialog3.TipListener {
            override fun confirm() {
                dialog.dismiss()
                viewModel.customRoleClearMemory(
                    roleCharacterId = roleId.toString(),
                    operationId = grant.operationId,
                    resourceId = grant.resourceId.orEmpty().ifBlank { roleId.toString() }
                )
            }

            override fun showNativeAdView(adView: FrameLayout?) {
                // With no ad container, no ad is shown.
                val nativeAdView = adView ?: return
                AdShowManager.showNativeAd(
                    activity = this@ChatSettingActivity,
                    container = nativeAdView,
                    delegate = object : NativeAdStateDelegate(
                        viewModel = adsViewModel,
                        triggerPoint = AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                    ) {},
                    isVip = App.isVIP()
                )
            }
        })
        dialog.show()
    }

    /**
     * Memory clear for roles that are not custom. Confirming sends clearMemory only when roleId is
     * positive, and the result observer shows the toast and sets the result.
     */
    private fun showClearMemoryDialog() {
        val dialog = TipDialog3(this, "清除后TA将忘记与你的聊天记忆，\n确认清除吗？", "确认清除")
        dialog.setTipListener(object : TipDialog3.TipListener {
            override fun confirm() {
                dialog.dismiss()
                if (roleId > 0) {
                    viewModel.clearMemory(roleId)
                }
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    activity = this@ChatSettingActivity,
                    container = nativeAdView as FrameLayout,
                    delegate = object : NativeAdStateDelegate(
                        viewModel = adsViewModel,
                        triggerPoint = AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                    ) {},
                    isVip = App.isVIP()
                )
            }
        })
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        applyMemoryVisibility()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK reply from the persona screen causes the settings to be fetched again.
        if (requestCode == REQUEST_PERSONA && resultCode == RESULT_OK && roleId > 0) {
            viewModel.chatSettingsGet(roleId)
        }
    }

    /**
     * The music value is always overwritten, and null means off. Every other field is applied only
     * when present and not blank, so missing fields keep their snapshot values. voiceTypeName is
     * applied after bindVoiceName, so when present it wins over the name taken from the speaker
     * list.
     */
    private fun applyChatSettings(settings: ChatSettingsData) {
        musicEnabled = settings.backgroundMusicEnabled ?: false
        binding.switchMusic.isSelected = musicEnabled
        SpUtil.putBoolean(this, "chat_setting_music", musicEnabled)
        settings.voiceType?.takeIf { it.isNotBlank() }?.let {
            settingsVoiceType = it
            bindVoiceName()
        }
        settings.voiceTypeName?.takeIf { it.isNotBlank() }?.let {
            binding.voiceName.text = it
        }
        settings.chatModeName?.takeIf { it.isNotBlank() }?.let {
            binding.tvReplyMode.text = it
        }
        settings.longMemoryEnabled?.let {
            longMemoryEnabled = it
            binding.tvMemory.text = if (it) "已开启" else "未开启"
        }
        settings.personaMask?.let { persona ->
            personaMask = persona
            binding.tvPersona.text = if (persona.isApplied) "已应用" else "未应用"
            binding.tvPersona.visibility = View.VISIBLE
        }
    }

    /**
     * Only keys present in the Bundle are applied. The boolean keys are checked with containsKey
     * because buildIntent leaves them out when unknown, which keeps "unknown" apart from false.
     */
    private fun applySettingsSnapshot(snapshot: Bundle?) {
        snapshot ?: return
        snapshot.getString(KEY_VOICE_TYPE)?.takeIf { it.isNotBlank() }?.let {
            settingsVoiceType = it
        }
        snapshot.getString(KEY_REPLY_MODE)?.takeIf { it.isNotBlank() }?.let {
            binding.tvReplyMode.text = it
        }
        if (snapshot.containsKey(KEY_MUSIC_ENABLED)) {
            musicEnabled = snapshot.getBoolean(KEY_MUSIC_ENABLED)
            binding.switchMusic.isSelected = musicEnabled
        }
        if (snapshot.containsKey(KEY_LONG_MEMORY_ENABLED)) {
            val enabled = snapshot.getBoolean(KEY_LONG_MEMORY_ENABLED)
            longMemoryEnabled = enabled
            binding.tvMemory.text = if (enabled) "已开启" else "未开启"
        }
        if (snapshot.containsKey(KEY_PERSONA_APPLIED)) {
            val applied = snapshot.getBoolean(KEY_PERSONA_APPLIED)
            // Builds the persona from the snapshot: role id, description, preference, and the
            // applied flag as 1 or 0.
            personaMask = ChatPersonaMaskData(
                roleId,
                snapshot.getString(KEY_PERSONA_DESCRIPTION),
                snapshot.getString(KEY_PERSONA_PREFERENCE),
                if (applied) 1 else 0
            )
            binding.tvPersona.text = if (applied) "已应用" else "未应用"
            binding.tvPersona.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing until both a voice code and a matching speaker exist. It is called when either
     * one arrives, so whichever comes second completes the match.
     */
    private fun bindVoiceName() {
        val voiceType = settingsVoiceType ?: return
        val speaker = speakerList.firstOrNull { it.code == voiceType } ?: return
        selectedSpeaker = speaker
        binding.voiceName.text = speaker.speakerName.orEmpty()
    }

    override fun onDestroy() {
        // Closes any open picker before the activity is destroyed.
        voiceDialog?.dismiss()
        voiceDialog = null
        super.onDestroy()
    }

    companion object {
        /**
         * Request code that identifies the persona screen's reply in onActivityResult.
         */
        private const val REQUEST_PERSONA = 1001
        /**
         * Public key under which the caller finds a successful memory clear in the result Intent.
         */
        const val EXTRA_MEMORY_CLEARED = "extra_memory_cleared"
        private const val EXTRA_SETTINGS_SNAPSHOT = "extra_chat_settings_snapshot"
        private const val KEY_VOICE_TYPE = "voiceType"
        /**
         * The key name reads "voiceReplyMode", but its value fills the reply mode row.
         */
        private const val KEY_REPLY_MODE = "voiceReplyMode"
        private const val KEY_MUSIC_ENABLED = "backgroundMusicEnabled"
        private const val KEY_LONG_MEMORY_ENABLED = "longMemoryEnabled"
        private const val KEY_PERSONA_APPLIED = "personaApplied"
        private const val KEY_PERSONA_DESCRIPTION = "personaDescription"
        private const val KEY_PERSONA_PREFERENCE = "personaPreference"
        private const val CUSTOM_ROLE_FEATURE_NOT_OPEN_TIP = "自建角色该功能未开放，敬请期待~"
        /**
         * Builds the launch Intent with the role id string. With null settings, no snapshot is
         * attached and the screen waits for the server. Otherwise the string keys are always
         * written, even as null, and the snapshot reader skips null and blank values. Boolean keys
         * are written only when the value is known.
         */
        fun buildIntent(
            context: Context,
            aiAdConfigId: String,
            settings: ChatSettingsData?
        ): Intent {
            val intent = Intent(context, ChatSettingActivity::class.java)
                .putExtra("aiAdConfigId", aiAdConfigId)
            settings ?: return intent
            val bundle = Bundle().apply {
                putString(KEY_VOICE_TYPE, settings.voiceType)
                putString(KEY_REPLY_MODE, settings.voiceReplyMode)
                settings.backgroundMusicEnabled?.let {
                    putBoolean(KEY_MUSIC_ENABLED, it)
                }
                settings.longMemoryEnabled?.let {
                    putBoolean(KEY_LONG_MEMORY_ENABLED, it)
                }
                settings.personaMask?.let { persona ->
                    putBoolean(KEY_PERSONA_APPLIED, persona.isApplied)
                    putString(KEY_PERSONA_DESCRIPTION, persona.description)
                    putString(KEY_PERSONA_PREFERENCE, persona.preference)
                }
            }
            intent.putExtra(EXTRA_SETTINGS_SNAPSHOT, bundle)
            return intent
        }
    }
}
