/*
 * Lists chat bubble decorations for one role in a two-column grid, previews the selected bubble,
 * and lets the user buy or equip it. Each list result from the view model fills the adapter, and
 * the adapter's selection drives the preview images and the bottom price row. The dress button
 * chooses a path from the item's state: the equip-scope dialog, a coin purchase dialog, or a
 * membership prompt. pendingEquipCode carries the chosen code from that button into the dialog
 * callbacks. A successful purchase reloads the list and opens the scope dialog, and a successful
 * equip clears the code and reloads the list again.
 */
package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.chat.ChatBubbleItemData
import com.prisavik.studio.databinding.ActivityChatBubbleSettingBinding
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.adapter.ChatBubbleAdapter
import com.prisavik.studio.ui.dialog.TipDialog3
import com.prisavik.studio.ui.dialog.chat.BubbleBuyDialog
import com.prisavik.studio.ui.dialog.chat.BubbleScopeDialog
import com.prisavik.studio.viewmodel.chat.ChatBubbleSettingViewModel

class ChatBubbleSettingActivity : BaseActivity<ActivityChatBubbleSettingBinding, ChatBubbleSettingViewModel>() {

    private var roleId: Long = 0L
    private lateinit var bubbleAdapter: ChatBubbleAdapter

    // 待购买/装配的气泡编码
    private var pendingEquipCode: String? = null

    override fun getViewBinding(): ActivityChatBubbleSettingBinding =
        ActivityChatBubbleSettingBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<ChatBubbleSettingViewModel> =
        ChatBubbleSettingViewModel::class.java

    override fun initData() {
        super.initData()
        FontManager.applyFont(binding.tvHeaderTitle, 2)
        FontManager.applyFont(binding.tvBottomName, 2)
        FontManager.applyFont(binding.btnDress, 1)

        // A missing or non-numeric "aiAdConfigId" extra falls back to 0, and that 0 is still sent
        // with every list, purchase and equip call; "12" becomes 12L, "abc" becomes 0L.
        roleId = intent.getStringExtra("aiAdConfigId")?.toLongOrNull() ?: 0L

        bubbleAdapter = ChatBubbleAdapter()
        bubbleAdapter.setOnItemClick { item, _ ->
            renderBubbleSelection(item)
        }
        // Tapping a locked item leaves the selection and preview unchanged and goes straight to
        // the membership prompt.
        bubbleAdapter.setOnLockedItemClick {
            showMemberGuideDialog()
        }

        binding.rvBubble.layoutManager = GridLayoutManager(this, 2)
        binding.rvBubble.isNestedScrollingEnabled = false
        binding.rvBubble.adapter = bubbleAdapter

        // The preview refreshes only when the adapter reports a selected item after setData, so a
        // result with no selection leaves the earlier preview on screen.
        viewModel.chatBubbleListResult.observe(this) { list ->
            bubbleAdapter.setData(list)
            // 数据回来后展示当前选中气泡的预览
            val using = bubbleAdapter.getSelectedItem()
            if (using != null) renderBubbleSelection(using)
        }

        // The scope dialog opens as soon as the reload is requested, without waiting for the new
        // list. pendingEquipCode still holds the purchased code, so confirming the dialog equips
        // that bubble.
        viewModel.purchaseResult.observe(this) {
            ToastUtil.showMessage("购买成功")
            // 购买成功后刷新列表
            viewModel.chatBubbleList(roleId)
            // 然后弹出装配范围选择
            showScopeDialog()
        }

        viewModel.equipResult.observe(this) {
            ToastUtil.showMessage("装扮成功")
            // The code is cleared only when an equip succeeds. A cancelled dialog or a failed call
            // keeps the old code until the next dress tap overwrites it.
            pendingEquipCode = null
            viewModel.chatBubbleList(roleId)
        }

        viewModel.chatBubbleList(roleId)
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }

        binding.llGoVip.setOnClickListener {
            startActivity(Intent(this, VipNewActivity::class.java))
        }

        binding.btnDress.setOnClickListener {
            // Tapping with no selected item, or with a null or blank cosmeticCode, does nothing.
            val item = bubbleAdapter.getSelectedItem() ?: return@setOnClickListener
            val code = item.cosmeticCode?.takeIf { it.isNotBlank() } ?: return@setOnClickListener
            // The branches are checked in order, so an owned COIN item goes to the scope dialog
            // and never to the buy dialog.
            when {
                // 已装配、可用或已拥有 → 弹出装配范围选择
                item.equipped || item.usable || item.owned -> {
                    pendingEquipCode = code
                    showScopeDialog()
                }
                // 心动币商品且不可直接使用 → 弹出购买弹窗
                item.priceType == "COIN" -> {
                    pendingEquipCode = code
                    showBuyDialog(item)
                }
                // 其他不可用 → 会员引导
                else -> showMemberGuideDialog()
            }
        }
    }

    /**
     * Each preview side is handled on its own. A null or empty URL clears that image and hides its
     * caption, so the previous bubble's picture does not linger.
     */
    private fun renderBubbleSelection(item: ChatBubbleItemData) {
        val aiUrl = item.aiPreviewImageUrl()
        val userUrl = item.userPreviewImageUrl()

        if (!aiUrl.isNullOrEmpty()) {
            GlideUtil.loadImage(this, aiUrl, binding.ivPreviewAi)
        } else {
            binding.ivPreviewAi.setImageDrawable(null)
        }
        binding.tvPreviewAiText.visibility = if (!aiUrl.isNullOrEmpty()) View.VISIBLE else View.GONE

        if (!userUrl.isNullOrEmpty()) {
            GlideUtil.loadImage(this, userUrl, binding.ivPreviewUser)
        } else {
            binding.ivPreviewUser.setImageDrawable(null)
        }
        binding.tvPreviewUserText.visibility = if (!userUrl.isNullOrEmpty()) View.VISIBLE else View.GONE

        binding.tvBottomName.text = item.name ?: ""

        // 底部价格逻辑：
        // - 正在使用中 → 显示"使用中√"
        // - 已拥有 → 显示"已拥有"
        // - 可用且会员可用 → 显示"会员免费"
        // - 可用 → 显示"免费"
        // - COIN 类 → 显示心动币价格
        // - 其他 → 显示"会员免费"
        when {
            // The first matching branch wins, and the row is made visible in every branch; only
            // the coin icon and the text change. For example, an item that is not in use, not
            // owned and not usable, with priceType "COIN" and priceCoin 30, shows the coin icon
            // and "30心动币". An item in use shows "使用中√" even when it is also owned.
            bubbleAdapter.isUsing(item) -> {
                binding.bottomPriceRow.visibility = View.VISIBLE
                binding.ivBottomCoin.visibility = View.GONE
                binding.tvBottomPrice.text = "使用中√"
            }
            item.owned -> {
                binding.bottomPriceRow.visibility = View.VISIBLE
                binding.ivBottomCoin.visibility = View.GONE
                binding.tvBottomPrice.text = "已拥有"
            }
            item.usable && item.memberAccessible -> {
                binding.bottomPriceRow.visibility = View.VISIBLE
                binding.ivBottomCoin.visibility = View.GONE
                binding.tvBottomPrice.text = "会员免费"
            }
            item.usable -> {
                binding.bottomPriceRow.visibility = View.VISIBLE
                binding.ivBottomCoin.visibility = View.GONE
                binding.tvBottomPrice.text = "免费"
            }
            item.priceType == "COIN" -> {
                binding.bottomPriceRow.visibility = View.VISIBLE
                binding.ivBottomCoin.visibility = View.VISIBLE
                binding.tvBottomPrice.text = "${item.priceCoin}心动币"
            }
            else -> {
                binding.bottomPriceRow.visibility = View.VISIBLE
                binding.ivBottomCoin.visibility = View.GONE
                binding.tvBottomPrice.text = "会员免费"
            }
        }
    }

    // 心动币购买确认弹窗
    private fun showBuyDialog(item: ChatBubbleItemData) {
        // A null name is shown as an empty string.
        val dialog = BubbleBuyDialog(
            this,
            item.name ?: "",
            item.priceCoin
        )
        // The code is read from pendingEquipCode when the button is clicked, not taken from the
        // item, so the purchase uses the code stored by the last dress tap.
        dialog.setOnConfirm {
            val code = pendingEquipCode
            if (code != null) viewModel.purchase(code, roleId)
        }
        // A null container skips the ad. Otherwise a native ad is shown in the container under the
        // AI_TIP_DIALOG_BOTTOM trigger, with the current VIP flag passed in.
        dialog.setShowNativeAdView { view ->
            if (view == null) return@setShowNativeAdView
            val adTrigger = AdTrigger.AI_TIP_DIALOG_BOTTOM.value
            AdShowManager.showNativeAd(
                this,
                view,
                object : NativeAdStateDelegate(App.getAdsViewModel(), adTrigger) {},
                App.isVIP()
            )
        }
        dialog.show()
    }

    // 装配范围选择弹窗
    private fun showScopeDialog() {
        val dialog = BubbleScopeDialog(this)
        // The chosen scopeType is forwarded unchanged along with the pending code and roleId. If
        // no code is pending, nothing is sent.
        dialog.setOnConfirm { scopeType ->
            val code = pendingEquipCode
            if (code != null) viewModel.equip(code, scopeType, roleId)
        }
        dialog.show()
    }

    // 会员引导弹窗
    private fun showMemberGuideDialog() {
        // This prompt is reached both from locked grid items and from the dress button's fallback
        // branch.
        val dialog = TipDialog3(this, "开通会员解锁全部气泡装饰", "开通会员")
        dialog.setTipListener(object : TipDialog3.TipListener {
            override fun confirm() {
                // The dialog is dismissed before the membership screen is launched, so it is no
                // longer showing when the user comes back.
                dialog.dismiss()
                startActivity(Intent(this@ChatBubbleSettingActivity, VipNewActivity::class.java))
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                nativeAdView?.let {
                    val adTrigger = AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                    AdShowManager.showNativeAd(
                        this@ChatBubbleSettingActivity,
                        it,
                        object : NativeAdStateDelegate(App.getAdsViewModel(), adTrigger) {},
                        App.isVIP()
                    )
                }
            }
        })
        dialog.show()
    }
}
