package com.prisavik.studio.ui.activity.chat

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.constants.SpConstants
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.system.GiftConfigData
import com.prisavik.studio.data.model.remote.system.GiftData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityMainChatBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.adapter.chat.MainChatAdapter
import com.prisavik.studio.ui.dialog.chat.ChatGiftDialog
import com.prisavik.studio.ui.dialog.chat.ChatInteractionDialog
import com.prisavik.studio.ui.dialog.home.UnlockDialog
import com.prisavik.studio.viewmodel.chat.ChatViewModel
import java.time.LocalDate
import java.util.UUID

class MainChatActivity : BaseActivity<ActivityMainChatBinding, ChatViewModel>() {
    private val TAG = ""
    private lateinit var messages: MutableList<MessageListRequest>
    private var mainChatAdapter: MainChatAdapter? = null
    var aIDetailsData: AIDetailsData? = null
    private var giftConfigList: GiftConfigData? = null
    private var message: MessageListRequest? = null
    private var sending: Boolean = false
    private var unlockDialog: UnlockDialog? = null
    private var sentMessageCount = 0
    var aiAdConfigId: String = ""

    // ---- 礼物列表本地缓存（SP） ----

    private fun giftConfigCacheKey(): String = SpConstants.giftConfigKey(aIDetailsData?.id ?: 0)

    /** 从 SP 缓存恢复礼物列表 */
    private fun loadGiftConfigFromCache() {
        val cached = SpUtil.getObject(this, giftConfigCacheKey(), GiftConfigData::class.java)
        if (cached != null) {
            giftConfigList = cached
            applyUnlockStateToGiftList()
            LogUtil.d(TAG, "loadGiftConfigFromCache: ${cached.gift.size}")
        }
    }

    /** 将当前 giftConfigList 保存到 SP 缓存 */
    private fun saveGiftConfigToCache() {
        val data = giftConfigList ?: return
        SpUtil.putObject(this, giftConfigCacheKey(), data)
        LogUtil.d(TAG, "saveGiftConfigToCache: ${data.gift.size}")
    }

    /** 用 SP 缓存与本地解锁记录覆盖 giftConfigList 的 lock 状态 */
    private fun applyUnlockStateToGiftList() {
        val config = giftConfigList ?: return
        val aiId = aIDetailsData?.id ?: 0
        // A missing GENDER value reads as 0, the same default refreshPunishAfterUnlock uses to
        // pick punishM.
        val gender = SpUtil.getInt(this@MainChatActivity, "GENDER", 0)
        val cached = SpUtil.getObject(this@MainChatActivity, giftConfigCacheKey(), GiftConfigData::class.java)
        val serverGiftLocks = cached?.gift?.associate { it.id to it.lock } ?: emptyMap()
        val serverPunishMLocks = cached?.punishM?.associate { it.id to it.lock } ?: emptyMap()
        val serverPunishFLocks = cached?.punishF?.associate { it.id to it.lock } ?: emptyMap()

        config.gift.forEach { gift ->
            val id = gift.id ?: return@forEach
            val serverLock = serverGiftLocks[id]
            // Gift flags are keyed per AI and item, e.g. aiId 12, id 5 -> "gift_unlock_12_5".
            if (serverLock == false || SpUtil.getBoolean(this@MainChatActivity,
                    "gift_unlock_" + aiId + "_" + id)) {
                gift.lock = false
            }
        }
        config.punishM.forEach { punish ->
            val id = punish.id ?: return@forEach
            val serverLock = serverPunishMLocks[id]
            // Punish flags also include gender, e.g. gender 1, aiId 12, id 5 ->
            // "gift_unlock_1_12_5", so gift and punish flags never share a key.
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
        // Only the first gift with a matching id is updated. If giftConfigList is null, nothing
        // changes and saving is skipped.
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
        // Gender 0 selects punishM. Any other value selects punishF.
        val list = if (gender == 0) giftConfigList?.punishM else giftConfigList?.punishF
        list?.firstOrNull { it.id == punish.id }?.lock = false
        saveGiftConfigToCache()
        (dialog as? ChatInteractionDialog)?.refreshData()
    }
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
        // Only gender 0 shows the boy icon. Any other value, including a null gender, shows the
        // girl icon.
        if (aIDetailsData?.gender == 0) {
            binding.gender.setImageResource(R.drawable.ic_gender_boy)
        } else {
            binding.gender.setImageResource(R.drawable.ic_gender_girl)
        }
        binding.hotNum.text = "${aIDetailsData?.intimacyValue} 心动值"

    }

    /**
     * Whitespace-only input counts as empty.
     */
    private fun hasInputText(): Boolean = !binding.messageInput.text?.toString()?.trim().isNullOrEmpty()

    private fun updateMoreMenuIcon() {
        // Typed text takes priority over the bottom menu state when choosing the icon.
        binding.moreMenu.setImageResource(when {
            hasInputText() -> R.drawable.ic_square_send
            binding.bottomMenu.isVisible -> R.drawable.ic_show_menu
            else -> R.drawable.ic_square_add
        })
    }

    private fun onMessageSent() {
        // The counter only grows, so from the third send on the guide check runs on every message.
        sentMessageCount++
        if (sentMessageCount >= 3) showChatModelGuideDialogOnce()
    }

    /**
     * A blank stored value means the guide was not shown. Otherwise it must equal today's date in
     * LocalDate's yyyy-MM-dd form, in the device's zone.
     */
    private fun isGuideShownToday(dateKey: String): Boolean =
        SpUtil.getStringOrEmpty(this, dateKey).let { it.isNotBlank() && it == todayDate() }

    private fun todayDate(): String = LocalDate.now().toString()

    private fun sendMessageDirectly(msg: String) {
        hideKeyboard()
        val aiId = aIDetailsData?.id ?: 0
        // An id of 0 (no AI details) is passed as a null aiRoleId.
        V5UnlockManager.unlock(
            activity = this,
            point = V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER,
            aiRoleId = aiId.takeIf { it > 0 },
            uiSource = AdTrigger.AI_SELECT_FIRST_UNLOCK.value
        ) { grant ->
            message = MessageListRequest("user", msg)
            // The message is added only inside the grant callback, after the unlock step has
            // passed.
            messages.add(message!!)
            sending = true
            viewModel.singleChatCompletions(
                aiRoleId = aiId,
                text = msg,
                operationId = grant.operationId.ifBlank { UUID.randomUUID().toString() },
                resourceId = grant.resourceId
            )
            // The adapter gets the whole list and a full refresh, then the view scrolls to the new
            // last item at index size - 1.
            mainChatAdapter?.setData(messages)
            mainChatAdapter?.notifyDataSetChanged()
            binding.recyclerView.scrollToPosition(messages.size - 1)
            resetInactivityTimer()
            onMessageSent()
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.messageInput.windowToken, 0)
    }

    private fun showAddHaremDialog() {
        V5UnlockManager.unlock(
            activity = this,
            point = V5UnlockPoint.AI_V5_HAREM_ENTER_PALACE_UNLOCK,
            aiRoleId = aiAdConfigId.toIntOrNull(),
            adConfigId = aiAdConfigId,
            uiSource = AdTrigger.AI_MAIN_CHAT_ADD_HAREM_ADS.value
        ) { grant ->
            viewModel.haremJoin(
                adGroupId = aiAdConfigId,
                operationId = grant.operationId,
                resourceId = grant.resourceId.ifBlank { aiAdConfigId }
            )
        }
    }

    private fun showUnlockDialog() {
        // Each call builds a new dialog and replaces the previous reference.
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

                AdShowManager.showRewardAd(
                    this@MainChatActivity,
                    object : RewardAdStateDelegate(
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
                    ) {},
                    false
                )
            }

            override fun loadNativeAd(nativeAdView: FrameLayout) {

            }
        })

        // The show event is logged before the dialog is displayed.
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_RENEW_ADS_DIALOG_SHOW.value, "other",
            "userInto","续费解锁弹窗","解锁弹框展示",
            "","","首页",""
        )


        unlockDialog?.show()
    }

}
