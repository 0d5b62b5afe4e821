package com.prisavik.studio.ui.activity.chat

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.ChatModeUnlockData
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.data.model.remote.system.GiftConfigData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityMainChatBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.activity.VipPayActivity
import com.prisavik.studio.ui.adapter.CurrencyPackageBean
import com.prisavik.studio.ui.dialog.ArrearsNoticeDialog
import com.prisavik.studio.ui.dialog.ChatUnlockDialog
import com.prisavik.studio.ui.dialog.GiftPlayDialog
import com.prisavik.studio.ui.dialog.InsufficientAmountDialog
import com.prisavik.studio.ui.dialog.PurchaseCurrencyDialog
import com.prisavik.studio.ui.dialog.TipDialog3
import com.prisavik.studio.ui.dialog.VipTipDialog
import com.prisavik.studio.ui.dialog.chat.ChangeClothesDialog
import com.prisavik.studio.ui.dialog.chat.ChangeModelDialog
import com.prisavik.studio.ui.dialog.chat.ChatInteractionDialog
import com.prisavik.studio.ui.dialog.chat.ChatModelGuideDialog
import com.prisavik.studio.viewmodel.chat.ChatViewModel

/**
 * AI聊天
 */
class MainChatActivity : BaseActivity<ActivityMainChatBinding, ChatViewModel>() {

    /**
     * Empty until set. It is parsed to Int wherever the view model needs a numeric id.
     */
    internal var aiAdConfigId: String = ""
    internal var aIDetailsData: AIDetailsData? = null

    internal var changeModelDialog: ChangeModelDialog? = null
    /**
     * Set while a mode fetch started by showChangeModelDialog is outstanding.
     */
    private var pendingShowChangeModel: Boolean = false
    private var changeClothesDialog: ChangeClothesDialog? = null
    private var chatModeUnlockData: ChatModeUnlockData? = null
    private var giftConfigList: GiftConfigData? = null
    /**
     * Kept so a repeat call can see it is already showing, and so a paid return can close it.
     */
    private var purchaseCurrencyDialog: PurchaseCurrencyDialog? = null


    //Vip弹窗
    private fun showGoVipDialog() {
        val dialog = VipTipDialog(this)
        dialog.setTipListener(object : VipTipDialog.TipListener {
            override fun goVIP() {
                startActivity(Intent(this@MainChatActivity, VipNewActivity::class.java))
            }

            override fun close() {
            }

            override fun showNativeAdView(adView: FrameLayout) {

            }

        })
        dialog.show()
    }


    // 【点击聊天】拉起聊天解锁弹窗
    private fun showChatUnlocDialog(type: Int) {
        // One id per dialog. The native ad and every reward video started from this dialog share
        // it.
        val adId = AdIdGenerator.generateIdForAdGroupId()

        val dialog = ChatUnlockDialog(this, type)
        dialog.setTipListener(object : ChatUnlockDialog.TipListener {
            override fun button(type: Int) {
                when (type) {
                    // Type 0 opens the chat directly, with no ad.
                    0 -> {
                        goChat()
                    }

                    1 -> // 立即聊天
                    {
                        // The report is sent only when name is non-empty, though its text uses
                        // aiName. The reward video runs either way.
                        if (!aIDetailsData?.name.isNullOrEmpty())
                            getViewModel().behaviorAdd(
                                BehaviorTrigger.AI_CHAT_EVENT.value,
                                "other",
                                "userClick",
                                "单人聊天页",
                                BehaviorTrigger.AI_CHAT_EVENT.desc,
                                BehaviorTrigger.AI_CHAT_EVENT.desc,
                                "点击聊天 弹窗 立即聊天-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                                "首页",
                                ""
                            )
                        VideoManage.getInstance(this@MainChatActivity).showIfAvailable7(
                            this@MainChatActivity,
                            AdTrigger.AI_MAIN_CHAT_UNLOCK.value,
                            adId
                        ) {
                            // goChat is passed as the completion of the reward video rather than
                            // called directly.
                            goChat()
                        }
                    }

                    2 -> {
                        // A missing ageObject skips the whole let block, so button type 2 then
                        // does nothing.
                        val ageObject = SpUtil.getObject(this@MainChatActivity, "ageObject")
                        val adultCertification = aIDetailsData?.adultCertification
                        ageObject?.let {
                            if (it is Int) {
                                // When adultCertification is 0, the stored age value is ignored
                                // and the reward video always leads to the album.
                                if (adultCertification == 0) {
                                    VideoManage.getInstance(this@MainChatActivity)
                                        .showIfAvailable7(
                                            this@MainChatActivity,
                                            AdTrigger.AI_MAIN_CHAT_UNLOCK.value,
                                            adId
                                        ) {
                                            if (!aIDetailsData?.name.isNullOrEmpty())
                                                getViewModel().behaviorAdd(
                                                    BehaviorTrigger.AI_PICTURES_EVENT.value,
                                                    "other",
                                                    "userClick",
                                                    "单人聊天页",
                                                    BehaviorTrigger.AI_PICTURES_EVENT.desc,
                                                    BehaviorTrigger.AI_PICTURES_EVENT.desc,
                                                    "点击聊天 弹窗 ${aIDetailsData?.albumNum}张 解锁写真相册【已激励】-${aIDetailsData?.id}-${aIDetailsData?.aiName}-${aIDetailsData?.albumNum}",
                                                    "首页",
                                                    ""
                                                )
                                            goAlbum()
                                        }
                                } else
                                    when (it) {
                                        // Age value 0 with certification 1 shows the age tip
                                        // instead of an ad. Its action goes to the age setting
                                        // route with 29.
                                        0 -> {
                                            if (adultCertification == 1) {
                                                AgeTipDialog1(this@MainChatActivity) {
                                                    RouteUtil.navigateToAgeSet(29)
                                                }.show()
                                            } else {
                                                VideoManage.getInstance(this@MainChatActivity)
                                                    .showIfAvailable7(
                                                        this@MainChatActivity,
                                                        AdTrigger.AI_MAIN_CHAT_UNLOCK.value,
                                                        adId
                                                    ) {
                                                        if (!aIDetailsData?.name.isNullOrEmpty())
                                                            getViewModel().behaviorAdd(
                                                                BehaviorTrigger.AI_PICTURES_EVENT.value,
                                                                "other",
                                                                "userClick",
                                                                "单人聊天页",
                                                                BehaviorTrigger.AI_PICTURES_EVENT.desc,
                                                                BehaviorTrigger.AI_PICTURES_EVENT.desc,
                                                                "点击聊天 弹窗 ${aIDetailsData?.albumNum}张 解锁写真相册【已激励】-${aIDetailsData?.id}-${aIDetailsData?.aiName}-${aIDetailsData?.albumNum}",
                                                                "首页",
                                                                ""
                                                            )

                                                        goAlbum()
                                                    }
                                            }
                                        }

                                        2 -> {
                                            // Age value 2 with certification 3 shows the second
                                            // age tip. Its action sets RESULT_OK and openPos, then
                                            // either reports the read for a logged-in user or
                                            // shows the VIP prompt.
                                            if (adultCertification == 3) {
                                                AgeTipDialog2(this@MainChatActivity) {
                                                    setResult(RESULT_OK)
                                                    openPos = 0
                                                    val loginStatus = SpUtil.getBoolean(this@MainChatActivity, "login", false)
                                                    if (loginStatus) {
                                                        val uId = UserManager.getUserId()
                                                        getViewModel().usertosterRead(
                                                            uId, aIDetailsData?.adGroupUuid ?: "",
                                                            AdTrigger.AI_MAIN_CHAT_INTERACTION.value
                                                        )
                                                    } else {
                                                        showGoVipDialog()
                                                    }
                                                }.show()
                                            } else {
                                                VideoManage.getInstance(this@MainChatActivity)
                                                    .showIfAvailable7(
                                                        this@MainChatActivity,
                                                        AdTrigger.AI_MAIN_CHAT_UNLOCK.value,
                                                        adId
                                                    ) {
                                                        if (!aIDetailsData?.name.isNullOrEmpty())
                                                            getViewModel().behaviorAdd(
                                                                BehaviorTrigger.AI_PICTURES_EVENT.value,
                                                                "other",
                                                                "userClick",
                                                                "单人聊天页",
                                                                BehaviorTrigger.AI_PICTURES_EVENT.desc,
                                                                BehaviorTrigger.AI_PICTURES_EVENT.desc,
                                                                "点击聊天 弹窗 ${aIDetailsData?.albumNum}张 解锁写真相册【已激励】-${aIDetailsData?.id}-${aIDetailsData?.aiName}-${aIDetailsData?.albumNum}",
                                                                "首页",
                                                                ""
                                                            )

                                                        goAlbum()
                                                    }
                                            }
                                        }

                                        else -> {
                                            VideoManage.getInstance(this@MainChatActivity)
                                                .showIfAvailable7(
                                                    this@MainChatActivity,
                                                    AdTrigger.AI_MAIN_CHAT_UNLOCK.value,
                                                    adId
                                                ) {
                                                    if (!aIDetailsData?.name.isNullOrEmpty())
                                                        getViewModel().behaviorAdd(
                                                            BehaviorTrigger.AI_PICTURES_EVENT.value,
                                                            "other",
                                                            "userClick",
                                                            "单人聊天页",
                                                            BehaviorTrigger.AI_PICTURES_EVENT.desc,
                                                            BehaviorTrigger.AI_PICTURES_EVENT.desc,
                                                            "点击聊天 弹窗 ${aIDetailsData?.albumNum}张 解锁写真相册【已激励】-${aIDetailsData?.id}-${aIDetailsData?.aiName}-${aIDetailsData?.albumNum}",
                                                            "首页",
                                                            ""
                                                        )
                                                    goAlbum()
                                                }
                                        }
                                    }
                            } else {
                                // A stored age that is not an Int still plays the reward video and
                                // opens the album, but sends no behavior report.
                                VideoManage.getInstance(this@MainChatActivity).showIfAvailable7(
                                    this@MainChatActivity,
                                    AdTrigger.AI_MAIN_CHAT_UNLOCK.value,
                                    adId
                                ) {
                                    goAlbum()
                                }
                            }
                        }
                    }

                }

            }

            override fun showNativeAdView(adView: FrameLayout) {
                VideoManage.getInstance(this@MainChatActivity).showNative(
                    adView,
                    AdTrigger.AI_MAIN_CHAT_UNLOCK.value,
                    adId
                )

            }

            override fun agreement() {
                if (!aIDetailsData?.name.isNullOrEmpty()) {
                    getViewModel().behaviorAdd(
                        BehaviorTrigger.AI_AGREEMENT_EVENT.value,
                        "other",
                        "userClick",
                        "单人聊天页",
                        BehaviorTrigger.AI_AGREEMENT_EVENT.desc,
                        BehaviorTrigger.AI_AGREEMENT_EVENT.desc,
                        "点击聊天弹窗内《未成年人模式阅读协议》-${aIDetailsData?.id}-${aIDetailsData?.aiName}",
                        "首页",
                        ""
                    )
                }

            }

        }
        )
        dialog.show()
    }

    // 余额不足
    private fun showInsufficientAmountDialog() {
        val dialog = InsufficientAmountDialog(this)
        dialog.setTipListener(object : InsufficientAmountDialog.TipListener {
            override fun button() {
                showPurchaseCurrencyialog()
            }

            override fun close() {
            }

            override fun showNativeAdView(adView: FrameLayout) {
            }

        })
        dialog.show()
    }

    // 购买心动币
    internal fun showPurchaseCurrencyialog() {
        // If the dialog is already on screen, a second call returns, so it is never stacked or its
        // reference replaced. onActivityResult dismisses whatever this field holds.
        if (purchaseCurrencyDialog?.isShowing == true) return
        purchaseCurrencyDialog = PurchaseCurrencyDialog(this@MainChatActivity)
        purchaseCurrencyDialog?.apply {
            setTipListener(object : PurchaseCurrencyDialog.TipListener {

                override fun selectPackage(dataBean: CurrencyPackageBean?) {
                }

                override fun clickPackage(dataBean: CurrencyPackageBean?) {
                    val intent = Intent(this@MainChatActivity, VipPayActivity::class.java).apply {
                        // A null package still starts the pay screen, and toString() turns a null
                        // id or price into the text "null".
                        putExtra("priceId", dataBean?.id.toString())
                        putExtra("price", dataBean?.price.toString())
                        // A missing coin count gives the title "0心动币".
                        putExtra("title", "${dataBean?.coin ?: "0"}心动币")
                        putExtra("purchaseSource", "V5_COIN")
                    }
                    // Request code 1001 must match the check in onActivityResult, or the coin
                    // purchase result is ignored.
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
        // Only a successful return from the 1001 payment screen closes the coin dialog. Cancelling
        // the payment leaves it open.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            ToastUtil.showMessage("心动币已到账，消耗心动币即可聊天、播放语音~")
            purchaseCurrencyDialog?.dismiss()
            // Cleared so the next call builds a fresh dialog instead of returning early on a
            // dismissed one.
            purchaseCurrencyDialog = null
        }
    }

    internal fun showVipDialogAfterUnlockClose() {
        val dialog = ArrearsNoticeDialog(this)
        dialog.setTipListener(object : ArrearsNoticeDialog.TipListener {
            override fun unlock() {
                // 防刷检测
                if (handleAntiBrushCheck()) return
                VideoManage.getInstance(this@MainChatActivity)
                    .showIfAvailable7(
                        this@MainChatActivity,
                        AdTrigger.AI_MAIN_CHAT_EXCLUSIVE_ARREARS.value,
                        aiAdConfigId
                    ) {
                        //设为已观看激励视频
                        GlobalData.isWatchArrears = true
                        // Both flags are set before goChat, so the chat sees the arrears video as
                        // watched.
                        GlobalData.isOpenVipDialog = true
                        goChat()
                    }
            }

            override fun close() {
                dialog.dismiss()
            }

            override fun showNativeAdView(adView: FrameLayout) {
                // The home ad container is emptied before the dialog's own native ad is filled.
                binding.llAdHome.removeAllViews()

                VideoManage.getInstance(this@MainChatActivity).showNative(
                    adView,
                    AdTrigger.AI_MAIN_CHAT_EXCLUSIVE_ARREARS.value,
                    aiAdConfigId
                )
            }

        })
        dialog.show()
    }


    // 惩罚游戏列表回调、解锁单个惩罚游戏
    private fun showPunishmentGameDialog() {
        // Missing details fall back to id 0 and gender 0, and gender 0 selects the punishM list.
        val aiId = aIDetailsData?.id ?: 0
        val gender = aIDetailsData?.gender ?: 0
        // Any gender other than 0 uses punishF.
        val giftList = if (gender == 0) giftConfigList?.punishM else giftConfigList?.punishF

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
                V5UnlockManager.unlock(this@MainChatActivity, V5UnlockPoint.AI_V5_PUNISH_GAME, aiId, giftData.id, AdTrigger.AI_MAIN_CHAT_PUNISHMENT_GAME_UNLOCK.value) {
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
                    // The key combines gender, AI id and game id. For example, gender 1, AI 12 and
                    // game 5 give "gift_unlock_1_12_5". It is written before the list refresh
                    // runs.
                    SpUtil.putBoolean(this@MainChatActivity, "gift_unlock_${gender}_${aiId}_${giftData.id}", true)
                    refreshPunishAfterUnlock(giftData, chatInteractionDialog, aiId, gender)
                }
            } else {
                // An unlocked game closes the list first, then plays its effect.
                chatInteractionDialog.dismiss()
                // 惩罚游戏播放
                GiftPlayDialog(this@MainChatActivity, giftData.effectUrl).show()
            }
        }
        chatInteractionDialog.show()
    }

    // 聊天模式介绍
    private fun showChatModelGuideDialog() {
        val dialog = ChatModelGuideDialog(this)
        dialog.setTipListener(object :
            ChatModelGuideDialog.TipListener {
            override fun confirm() {
                // This uses the cached mode set. If that is null, showChangeModelDialog fetches it
                // instead of opening.
                showChangeModelDialog(chatModeUnlockData)
            }

            override fun cancel() {
            }
        })
        dialog.show()
    }

    // 聊天模式
    private fun showChangeModelDialog(modeUnlockData: ChatModeUnlockData?) {
        if (modeUnlockData == null) {
            // A null mode set never opens the dialog. It requests the modes once and returns, and
            // the flag makes repeat taps return early while it is set, so each tap does not send
            // another chatModeGet.
            if (pendingShowChangeModel) return
            pendingShowChangeModel = true
            // An empty or non-numeric aiAdConfigId is sent as 0, the same fallback that
            // chatModeSave uses below.
            getViewModel().chatModeGet(aiAdConfigId.toIntOrNull() ?: 0)
            return
        }
        changeModelDialog = ChangeModelDialog(this, modeUnlockData).apply {
            setTipListener(object : ChangeModelDialog.TipListener {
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
                    // Locked modes send two reports, a click and a change, and then show the
                    // unlock prompt.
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
                    if (type == 3) {
                        // Mode 3 charges 10 coins per message according to this prompt, so it is
                        // saved only after the user confirms.
                        val tipDialog = TipDialog3(this@MainChatActivity, "当前模型每条消息需消耗10个心动币,\n确认使用该模型吗?","确定")
                        tipDialog.setTipListener(object : TipDialog3.TipListener {
                            override fun button() {
                                tipDialog.dismiss()
                                // The prompt is closed, then the mode is saved, then the mode
                                // dialog is closed.
                                getViewModel().chatModeSave(aiAdConfigId.toIntOrNull() ?: 0,type)
                                changeModelDialog?.dismiss()
                            }
                        })
                        tipDialog.show()
                        // Returning here keeps mode 3 from being saved without the confirmation
                        // above.
                        return
                    }
                    // Other mode types are saved at once, with no prompt.
                    getViewModel().chatModeSave(aiAdConfigId.toIntOrNull() ?: 0, type)
                    changeModelDialog?.dismiss()
                }
                override fun close() {
                }
            })
        }
        // The show event is reported each time the dialog is built, after show() is called.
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
        runIfCustomRoleSupported {
            getViewModel().privateAlbumList(aiAdConfigId)
        }
    }

    private fun unlockAndSaveDress(bgUrl: String) {
        // A blank url returns before the unlock, so no ad or coins are spent on it.
        if (bgUrl.isBlank()) return
        // Unlike the save call, a non-numeric aiAdConfigId reaches the unlock as null, not 0.
        V5UnlockManager.unlock(this, V5UnlockPoint.AI_V5_DRESS_CHANGE, aiAdConfigId.toIntOrNull(), null, AdTrigger.AI_MAIN_CHAT_CHANGE_CLOTHES_UNLOCK.value) { grant ->
            if (grant.operationId.isBlank()) {
                ToastUtil.showMessage("解锁信息已失效，请退出重进")
                return@unlock
            }
            // The loading dialog is shown only when a save request is actually sent.
            getLoadingDialog().show()
            getViewModel().dressChangeSave(aiAdConfigId.toIntOrNull() ?: 0, bgUrl, grant.resourceId, grant.operationId)
        }
    }
    private fun showChangeClothesDialog(dataBean: List<AlbumListData>) {
        changeClothesDialog = ChangeClothesDialog(this, dataBean).apply {
            setTipListener(object : ChangeClothesDialog.TipListener {
                override fun select(data: AlbumListData) {
                    // The clothes dialog is closed before the unlock starts.
                    changeClothesDialog?.dismissForSelect()
                    // A null imageUrl becomes the text "null", which is not blank.
                    unlockAndSaveDress(data.imageUrl.toString())
                }

                override fun showNativeAdView(adView: FrameLayout) {
                }

                override fun close() {
                }
            })
        }
        changeClothesDialog?.show()
    }
}
