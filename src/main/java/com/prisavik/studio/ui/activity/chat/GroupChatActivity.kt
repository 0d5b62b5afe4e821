/*
 * The group chat of a scene the user created (CreateSceneActivity, the square's "my scene"):
 * opened with the String extra "roomId". It shows the room's scene and history, and each message
 * the user sends is answered by every character of the room in turn. Past the room's free rounds
 * (606) the chat-unlock dialog offers a reward ad (no-risk users) or VIP renewal.
 */
package com.prisavik.studio.ui.activity.chat

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.chat.MultiChatHistoryData
import com.prisavik.studio.databinding.ActivityGroupChatBinding
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.activity.VipPayActivity
import com.prisavik.studio.ui.dialog.ArrearsNoticeDialog
import com.prisavik.studio.ui.dialog.ChatUnlockDialog
import com.prisavik.studio.ui.dialog.PurchaseCurrencyDialog
import com.prisavik.studio.ui.adapter.CurrencyPackageBean
import com.prisavik.studio.ui.adapter.chat.RoomMessageAdapter
import com.prisavik.studio.viewmodel.chat.GroupChatViewModel

class GroupChatActivity : BaseActivity<ActivityGroupChatBinding, GroupChatViewModel>() {

    /**
     * This is empty when the intent has no roomId, and it is still passed to every room request.
     */
    private var roomId: String = ""
    /**
     * The transcript the adapter shows, with history first and then local user messages and
     * replies appended after them.
     */
    private val messages = mutableListOf<MultiChatHistoryData>()
    private var adapter: RoomMessageAdapter? = null
    private var purchaseCurrencyDialog: PurchaseCurrencyDialog? = null
    /**
     * Shared ad view model from App, handed to each ad delegate created here and in
     * GroupChatUnlockTipListener.
     */
    val adsViewModel by lazy { App.adsViewModel }

    override fun getViewBinding() = ActivityGroupChatBinding.inflate(layoutInflater)

    override fun getViewModelClass() = GroupChatViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.multiChatRoomResult.observe(this) {
            binding.title.text = it.sceneName
            binding.desc.text = it.sceneDescription
        }
        viewModel.multiChatHistoryResult.observe(this) {
            binding.send.isEnabled = true
            // Messages the user added before history arrived are kept after it. For example,
            // history [h1, h2] with a pending [u1] becomes [h1, h2, u1].
            val sent = messages.toList()
            messages.clear()
            messages.addAll(it)
            messages.addAll(sent)
            showMessages()
        }
        // 每个角色依次回复
        viewModel.multiChatSendResult.observe(this) {
            // Replies are appended after the user's message, which is already in the list, and
            // nothing is removed here.
            messages.addAll(it.replies)
            binding.send.isEnabled = true
            showMessages()
        }
        viewModel.apiException.observe(this) {
            binding.send.isEnabled = true
            // 发送失败：去掉未送达的消息
            if (messages.lastOrNull()?.role == "user") messages.removeAt(messages.size - 1)
            showMessages()
            // 606 对话次数用完：风控放行的用户看广告解锁，其余续费会员
            if (it.code == 606) showChatUnlockDialog(if (App.isNoRisk) 0 else 1) else ToastUtil.showMessage(it.msg)
        }
        viewModel.contentAiAdUnlockDetailAddResult.observe(this) {
            // A false result shows nothing.
            if (it) ToastUtil.showMessage("已成功解锁对话次数~")
        }
    }

    override fun initData() {
        super.initData()
        roomId = intent.getStringExtra("roomId").orEmpty()
        adapter = RoomMessageAdapter(this)
        binding.recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = adapter
        viewModel.multiChatRoom(roomId)
        // 历史到达前不能发送，免得新消息被历史覆盖
        binding.send.isEnabled = false
        // Asks for 50 history entries, and the history observer turns sending back on.
        viewModel.multiChatHistory(roomId, 50)
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.send.setOnClickListener {
            val content = binding.sendEt.text.toString().trim()
            if (content.isEmpty()) return@setOnClickListener
            // Added locally before the request so it shows at once. The apiException observer
            // removes it if the send fails.
            messages.add(MultiChatHistoryData(role = "user", content = content))
            binding.sendEt.text.clear()
            // Stays disabled until a reply or an error arrives, so this button starts one send at
            // a time.
            binding.send.isEnabled = false
            showMessages()
            viewModel.multiChatSend(roomId, content, null)
        }
    }

    private fun showMessages() {
        // The same mutable list is handed over each time and the whole list is redrawn, then
        // scrolled to the newest item.
        adapter?.setData(messages)
        adapter?.notifyDataSetChanged()
        if (messages.isNotEmpty()) binding.recyclerView.scrollToPosition(messages.size - 1)
    }

    // 【发送消息】次数用完时拉起聊天解锁弹窗
    private fun showChatUnlockDialog(type: Int) {
        val dialog = ChatUnlockDialog(this, type)
        // Each dialog gets a newly generated ad group id, and the reward callback records the
        // unlock under it. roomId is passed as the listener's aiId.
        dialog.setTipListener(GroupChatUnlockTipListener(type, this, roomId, AdIdGenerator.generateIdForAdGroupId()))
        dialog.show()
    }

    /**
     * Reached from the listener's close when a non-VIP user dismisses the ad-unlock variant.
     */
    fun showVipDialogAfterUnlockClose() {
        val dialog = ArrearsNoticeDialog(this)
        dialog.setTipListener(VipAfterUnlockTipListener(dialog, this))
        dialog.show()
    }

    // 购买心动币
    fun showPurchaseCurrencyDialog() {
        // A second open while the dialog is showing is ignored, and a dismissed dialog is replaced
        // by a new instance.
        if (purchaseCurrencyDialog?.isShowing == true) return
        purchaseCurrencyDialog = PurchaseCurrencyDialog(this)
        purchaseCurrencyDialog?.setTipListener(object : PurchaseCurrencyDialog.TipListener {
            override fun selectPackage(dataBean: CurrencyPackageBean?) {
            }

            override fun clickPackage(dataBean: CurrencyPackageBean?) {
                val intent = Intent(this@GroupChatActivity, VipPayActivity::class.java)
                intent.putExtra("priceId", dataBean?.id.toString())
                intent.putExtra("price", dataBean?.price.toString())
                intent.putExtra("title", "${dataBean?.coin ?: "0"}心动币")
                intent.putExtra("purchaseSource", "V5_COIN")
                // Request code 1001 ties this payment to the check in onActivityResult.
                startActivityForResult(intent, 1001)
            }

            override fun close() {
                // Closing the coin dialog shows an interstitial, passing the current VIP flag to
                // AdShowManager.
                AdShowManager.showIntersAd(
                    this@GroupChatActivity,
                    PurchaseCurrencyCloseAdDelegate(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value),
                    App.isVIP()
                )
            }
        })
        purchaseCurrencyDialog?.show()
    }

    // 心动币支付成功后回调
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the coin purchase is handled here. The dialog is dropped so the next open builds a
        // fresh one.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            ToastUtil.showMessage("心动币已到账，消耗心动币即可聊天、播放语音~")
            purchaseCurrencyDialog?.dismiss()
            purchaseCurrencyDialog = null
        }
    }
}

/**
 * Type 1 is renew and type 0 is ad unlock. Any other type makes button1 do nothing.
 */
private class GroupChatUnlockTipListener(
    private val type: Int,
    private val activity: GroupChatActivity,
    private val aiId: String,
    private val adGroupId: String
) : ChatUnlockDialog.TipListener {
    /**
     * Type 1 starts the VIP page without waiting for a result. Type 0 shows a reward ad whose
     * callback records the unlock through the activity's view model.
     */
    override fun button1() {
        if (type == 1) {
            //续费解锁
            activity.startActivity(Intent(activity, VipNewActivity::class.java))
        } else if (type == 0) { //解锁
            // The delegate gets the activity's loadingDialog and the unlock callback. The last
            // argument is a fixed false here, not the VIP flag the other ad calls pass.
            AdShowManager.showRewardAd(
                activity,
                ChatUnlockRewardAdDelegate(
                    adGroupId,
                    activity,
                    activity.adsViewModel,
                    AdTrigger.AI_AGAIN_UNLOCK.value,
                    activity.loadingDialog
                ) {
                    // Reward callback that records a continue_chat unlock for this aiId and ad
                    // group.
                    activity.viewModel.contentAiAdUnlockDetailAdd(
                        aiId.toString(),
                        "continue",
                        adGroupId,
                        "continue_chat"
                    )
                },
                false
            )
        }
    }


    /**
     * Both variants open the coin purchase from the second button.
     */
    override fun button2() {
        activity.showPurchaseCurrencyDialog()
    }


    override fun close() {
        // A non-VIP user closing the ad-unlock variant gets the VIP prompt instead of an
        // interstitial.
        if (type == 0 && !App.isVIP()) {
            activity.showVipDialogAfterUnlockClose()
        } else {
            // The current VIP flag is passed to AdShowManager with each ad request.
            AdShowManager.showIntersAd(
                activity, ChatUnlockCloseAdDelegate(
                    activity.adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
                ), App.isVIP()
            )
        }
    }

    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        // nativeAdView must be non-null, because the !! throws otherwise.
        AdShowManager.showNativeAd(
            activity, nativeAdView!!, ChatUnlockNativeAdDelegate(
                activity.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value
            ), App.isVIP()
        )
    }
}
