/*
 * Shows a two-tab grid of cosmetics, headwear and palace styles, for the AI and palace ids taken
 * from the intent, and runs selection, purchase and equipping through HaremViewModel's LiveData.
 * Each tab's list is fetched once and cached behind a loaded flag, and refreshCurrentTab clears
 * that flag and fetches again after a purchase or equip. A purchase records the pending item and a
 * request id. A success response auto-equips the item, while an insufficient-coin error starts a
 * balance query whose purpose field decides between showing the shortage dialog and retrying after
 * recharge. Recharge goes through a package dialog and a pay screen started for result with code
 * 1001, and most user actions also send a behavior event through track.
 */
package com.prisavik.studio.ui.activity.harem

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.harem.HaremCosmeticData
import com.prisavik.studio.databinding.ActivityHaremDecorBinding
import com.prisavik.studio.ui.activity.VipPayActivity
import com.prisavik.studio.ui.adapter.CurrencyPackageBean
import com.prisavik.studio.ui.adapter.harem.HaremDecorAdapter
import com.prisavik.studio.ui.adapter.harem.HaremDecorItem
import com.prisavik.studio.ui.dialog.CosmeticCoinShortDialog
import com.prisavik.studio.ui.dialog.CosmeticPurchaseDialog
import com.prisavik.studio.ui.dialog.PurchaseCurrencyDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.harem.HaremViewModel
import java.util.UUID

/**
 * 寝殿装潢页：切换头饰与宫殿样式，处理购买与装扮。
 */
class HaremDecorActivity : BaseActivity<ActivityHaremDecorBinding, HaremViewModel>() {

    /**
     * Created in initData, and bindCurrentTab and the selection callback depend on it, so it must
     * exist before any list result is bound.
     */
    private lateinit var adapter: HaremDecorAdapter
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }

    /**
     * Holds TAB_HEADWEAR or TAB_PALACE. It decides which cached list is shown, which fetch a
     * refresh triggers, the toast wording and the style_type tag in every tracked event.
     */
    private var currentTab = TAB_HEADWEAR
    /**
     * Parsed from the string extra aiId. A missing or non-numeric value becomes 0 and is still
     * passed to the list and purchase calls.
     */
    private var aiIdValue = 0
    /**
     * Read from an int extra, and equip refuses to run while it is 0 or negative.
     */
    private var palaceIdValue = 0

    /**
     * Current grid selection, set by the adapter callback and reset to null on every rebind.
     * onActionClick acts on it.
     */
    private var selectedItem: HaremDecorItem? = null

    /**
     * Set when a list response arrives, so returning to a tab shows the cached list without
     * fetching again. refreshCurrentTab clears it to force a new fetch.
     */
    private var headwearLoaded = false
    private var palaceLoaded = false
    private val headwearItems = mutableListOf<HaremDecorItem>()
    private val palaceItems = mutableListOf<HaremDecorItem>()

    /**
     * Item waiting on a purchase. It is kept through the insufficient-coin and recharge flow so
     * the balance check knows the price and can retry, and it is cleared on success or when the
     * shortage dialog is cancelled.
     */
    private var pendingPurchaseItem: HaremDecorItem? = null
    /**
     * The code and request id together form the retry key, and clearPendingPurchaseKey resets
     * both.
     */
    private var pendingPurchaseCode: String? = null
    private var pendingPurchaseRequestId: String? = null
    /**
     * Records why the next coinBalance result was requested. BALANCE_SHORT_TIP shows the shortage
     * dialog, and BALANCE_AFTER_RECHARGE retries the purchase when funds now suffice. It is reset
     * to BALANCE_NONE once used, so unrelated balance results fall through the when unhandled.
     */
    private var coinBalancePurpose = 0
    private var coinShortDialog: CosmeticCoinShortDialog? = null
    private var purchaseCurrencyDialog: PurchaseCurrencyDialog? = null
    /**
     * True while an equip call follows a successful purchase, so a successful equip shows no
     * second toast after the purchase toast. It is reset after any equip result or error.
     */
    private var autoEquipAfterPurchase = false

    override fun getViewBinding() = ActivityHaremDecorBinding.inflate(layoutInflater)

    override fun getViewModelClass() = HaremViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.haremHeadwearListResult.observe(this) { response ->
            headwearLoaded = true
            headwearItems.clear()
            // A null list becomes empty. The list is rebound only when this tab is visible;
            // otherwise the cache waits for switchTab.
            headwearItems.addAll(response.orEmpty().map(::toDecorItem))
            if (currentTab == TAB_HEADWEAR) bindCurrentTab()
        }

        viewModel.haremPalaceListResult.observe(this) { response ->
            palaceLoaded = true
            palaceItems.clear()
            palaceItems.addAll(response.orEmpty().map(::toDecorItem))
            if (currentTab == TAB_PALACE) bindCurrentTab()
        }

        viewModel.haremHeadwearListError.observe(this) { ToastUtil.showMessage(it) }
        viewModel.haremPalaceListError.observe(this) { ToastUtil.showMessage(it) }

        viewModel.cosmeticPurchaseResult.observe(this) { response ->
            handlePurchaseResult(response.purchaseStatus, response.owned)
        }
        viewModel.cosmeticPurchaseError.observe(this) { ToastUtil.showMessage(it) }

        viewModel.haremCosmeticEquipResult.observe(this) { response ->
            if (response.equipped) {
                if (!autoEquipAfterPurchase) {
                    ToastUtil.showMessage(if (currentTab == TAB_HEADWEAR) "装扮成功" else "修缮成功")
                }
                // Refetches so that the owned and equipped flags and the price labels reflect the
                // newly equipped item.
                refreshCurrentTab()
            } else {
                ToastUtil.showMessage("装扮未生效，请重试")
            }
            autoEquipAfterPurchase = false
        }
        viewModel.haremCosmeticEquipError.observe(this) {
            autoEquipAfterPurchase = false
            ToastUtil.showMessage(it)
        }

        // Only insufficient-coin errors are handled here. The retry key is cleared first, so the
        // next attempt gets a new request id. Errors that are handled globally stop there;
        // otherwise a balance fetch is tagged to show the shortage dialog.
        viewModel.apiException.observe(this) { ex ->
            if (HaremViewModel.isInsufficientCoin(ex.code, ex.msg)) {
                clearPendingPurchaseKey()
                if (BaseViewModel.isGloballyHandledError(ex.code)) {
                    return@observe
                }
                coinBalancePurpose = BALANCE_SHORT_TIP
                viewModel.coinBalance()
            }
        }

        viewModel.coinBalanceResult.observe(this) { balance ->
            when (coinBalancePurpose) {
                BALANCE_SHORT_TIP -> {
                    coinBalancePurpose = BALANCE_NONE
                    val item = pendingPurchaseItem ?: return@observe
                    // The shortage is never below 1. For example, a price of 100 with a balance of
                    // 60 gives 40, while a balance at or above the price gives 1 instead of zero
                    // or a negative number.
                    val shortCoin = (item.priceCoin - balance.totalCoin).coerceAtLeast(1)
                    showCoinShortDialog(balance.totalCoin, shortCoin)
                }

                BALANCE_AFTER_RECHARGE -> {
                    coinBalancePurpose = BALANCE_NONE
                    val item = pendingPurchaseItem ?: return@observe
                    // After a recharge the purchase is retried only if the new balance covers the
                    // price. pendingPurchaseItem is cleared before performPurchase, which sets it
                    // again.
                    if (balance.totalCoin >= item.priceCoin) {
                        coinShortDialog?.dismiss()
                        coinShortDialog = null
                        pendingPurchaseItem = null
                        performPurchase(item)
                    } else {
                        val shortCoin = (item.priceCoin - balance.totalCoin).coerceAtLeast(1)
                        showCoinShortDialog(balance.totalCoin, shortCoin)
                    }
                }
            }
        }
    }

    override fun initData() {
        super.initData()
        setupImmersiveInsets()
        applyStatusBarTopInset(binding.ivBack, TOP_BAR_GAP_DP)
        applyStatusBarTopInset(binding.llTabs, TOP_BAR_GAP_DP)
        // Any value other than TAB_HEADWEAR is treated as the palace tab by the checks in
        // switchTab and elsewhere.
        currentTab = intent.getIntExtra(EXTRA_DEFAULT_TAB, TAB_HEADWEAR)
        aiIdValue = intent.getStringExtra("aiId")?.toIntOrNull() ?: 0
        palaceIdValue = intent.getIntExtra("palaceId", 0)

        adapter = HaremDecorAdapter()
        // The selection callback fills the bottom bar with the item's name and price label and
        // logs the card click.
        adapter.setOnSelect { item ->
            selectedItem = item
            binding.tvSelectedName.text = item.name
            binding.tvPrice.text = item.priceText
            track(
                event = "style_card_click",
                behaviorType = "userClick",
                name = "点击装扮卡片",
                extra = itemTrackExtra(item)
            )
        }
        binding.rvDecor.layoutManager = GridLayoutManager(this, 2)
        binding.rvDecor.adapter = adapter

        // Binds whatever is cached, which is empty at first, and triggers the first fetch for the
        // starting tab.
        switchTab(currentTab)
        track(
            event = "page_view",
            behaviorType = "userInto",
            name = "寝殿装潢页展示",
            extra = "style_type=${styleType()}"
        )
    }

    private fun track(
        event: String,
        behaviorType: String,
        name: String,
        extra: String = ""
    ) {
        // Builds a pipe-delimited string of name, event and style_type, then appends extra with
        // its semicolons turned into pipes. For example, extra "style_name=A;price=10" ends the
        // string with "|style_name=A|price=10".
        val params = buildString {
            append(name)
            append("|event=")
            append(event)
            append("|style_type=")
            append(styleType())
            if (extra.isNotBlank()) {
                append("|")
                append(extra.replace(";", "|"))
            }
        }
        // Every event goes to behaviorAdd under the same AI_HAREM_EVENT trigger; only behaviorType
        // and the params string differ.
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_HAREM_EVENT.value,
            "other",
            behaviorType,
            "寝殿装潢页",
            BehaviorTrigger.AI_HAREM_EVENT.desc,
            BehaviorTrigger.AI_HAREM_EVENT.desc,
            params,
            "宫殿页",
            ""
        )
    }

    private fun styleType(): String = if (currentTab == TAB_HEADWEAR) "headwear" else "palace_style"

    /**
     * Semicolon-separated so that track can turn it into pipe-separated fields.
     */
    private fun itemTrackExtra(item: HaremDecorItem): String =
        "style_name=${item.name};price=${item.priceCoin};is_owned=${item.owned};is_equipped=${item.equipped}"

    override fun initClick() {
        super.initClick()
        binding.ivBack.setOnClickListener { finish() }
        binding.llTabHeadwear.setOnClickListener {
            track("tab_switch", "userClick", "切换到小主晋封(头饰)", "target_tab=headwear")
            switchTab(TAB_HEADWEAR)
        }
        binding.llTabPalace.setOnClickListener {
            track("tab_switch", "userClick", "切换到修缮寝殿(宫殿样式)", "target_tab=palace_style")
            switchTab(TAB_PALACE)
        }
        binding.btnAction.setOnClickListener { onActionClick() }
    }

    /**
     * Updates the tab styling and the action button label and shows the cached list at once. It
     * fetches only if that tab has never loaded or its cache was invalidated.
     */
    private fun switchTab(tab: Int) {
        currentTab = tab
        val isHeadwear = tab == TAB_HEADWEAR
        binding.tvTabHeadwear.alpha = if (isHeadwear) 1f else 0.5f
        binding.tvTabPalace.alpha = if (isHeadwear) 0.5f else 1f
        binding.vIndicatorHeadwear.visibility = if (isHeadwear) View.VISIBLE else View.INVISIBLE
        binding.vIndicatorPalace.visibility = if (isHeadwear) View.INVISIBLE else View.VISIBLE
        binding.btnAction.text = if (isHeadwear) "装扮" else "修缮"

        bindCurrentTab()
        if (isHeadwear) {
            if (!headwearLoaded) viewModel.haremHeadwearList(aiIdValue)
        } else if (!palaceLoaded) {
            viewModel.haremPalaceList(aiIdValue)
        }
    }

    /**
     * Pushes the tab's list to the adapter, logs an exposure when the list is non-empty and drops
     * the previous selection. An empty list clears the bottom bar and selects nothing.
     */
    private fun bindCurrentTab() {
        val items = if (currentTab == TAB_HEADWEAR) headwearItems else palaceItems
        adapter.setData(currentTab, items)
        if (items.isNotEmpty()) {
            track(
                event = "style_card_show",
                behaviorType = "userInto",
                name = "装扮样式卡曝光",
                extra = "count=${items.size}"
            )
        }
        selectedItem = null
        if (items.isEmpty()) {
            binding.tvSelectedName.text = ""
            binding.tvPrice.text = ""
            return
        }
        // Preselect the equipped item, or the first one if none is equipped
        val initialIndex = items.indexOfFirst { it.equipped }.takeIf { it >= 0 } ?: 0
        adapter.select(initialIndex)
    }

    private fun onActionClick() {
        val item = selectedItem
        if (item == null) {
            ToastUtil.showMessage("请先选择装扮")
            return
        }
        track(
            event = "btn_click",
            behaviorType = "userClick",
            name = if (currentTab == TAB_HEADWEAR) "点击装扮按钮" else "点击修缮按钮",
            extra = itemTrackExtra(item)
        )
        // The order of the branches matters. Equipped items are stopped first, then items with a
        // blank code, and owned items equip directly. Purchasable items go to the confirmation
        // dialog unless a purchase is still PROCESSING, and only items that are neither owned nor
        // purchasable fall back to the usable check.
        when {
            item.equipped -> {
                ToastUtil.showMessage(if (currentTab == TAB_HEADWEAR) "当前装扮使用中" else "当前样式使用中")
            }

            item.cosmeticCode.isBlank() -> {
                ToastUtil.showMessage("装扮信息缺失，请重新进入")
            }

            item.owned -> {
                equip(item)
            }

            item.canPurchase -> {
                if (item.purchaseStatus == "PROCESSING") {
                    ToastUtil.showMessage("购买结果确认中，请稍后刷新")
                    return
                }
                showPurchaseConfirm(item)
            }

            item.usable -> {
                equip(item)
            }

            else -> {
                ToastUtil.showMessage("当前不可使用该装扮")
            }
        }
    }

    /**
     * Needs a positive palace id. The outcome arrives through haremCosmeticEquipResult or
     * haremCosmeticEquipError.
     */
    private fun equip(item: HaremDecorItem) {
        if (palaceIdValue <= 0) {
            ToastUtil.showMessage("宫殿信息缺失，请返回重进")
            return
        }
        track(
            event = "equip_click",
            behaviorType = "userClick",
            name = "装扮穿戴",
            extra = itemTrackExtra(item)
        )
        viewModel.haremCosmeticEquip(palaceIdValue, item.cosmeticCode)
    }

    private fun showPurchaseConfirm(item: HaremDecorItem) {
        track(
            event = "buy_popup_show",
            behaviorType = "userInto",
            name = "购买确认弹窗曝光",
            extra = itemTrackExtra(item)
        )
        // The confirmation dialog carries a native ad slot. Confirming dismisses the dialog and
        // starts performPurchase.
        val dialog = CosmeticPurchaseDialog(this, item.name, item.priceCoin)
        dialog.setTipListener(object : CosmeticPurchaseDialog.TipListener {
            override fun confirm() {
                dialog.dismiss()
                track(
                    event = "style_buy_confirm",
                    behaviorType = "userClick",
                    name = "确认购买装扮",
                    extra = itemTrackExtra(item)
                )
                performPurchase(item)
            }

            override fun showNativeAdView(adContainer: FrameLayout?) {
                adContainer ?: return
                AdShowManager.showNativeAd(
                    this@HaremDecorActivity,
                    adContainer,
                    object : NativeAdStateDelegate(adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {},
                    App.isVIP()
                )
            }
        })
        dialog.show()
    }

    private fun clearPendingPurchaseKey() {
        pendingPurchaseRequestId = null
        pendingPurchaseCode = null
    }

    fun performPurchase(item: HaremDecorItem) {
        // Recorded so that the coin-shortage and recharge flows can find the price and retry
        // later.
        pendingPurchaseItem = item
        // Reuse the request id for retries of the same cosmetic
        if (pendingPurchaseCode != item.cosmeticCode) {
            pendingPurchaseCode = item.cosmeticCode
            pendingPurchaseRequestId = null
        }
        // A new id is a UUID with its dashes removed, which gives 32 hex characters. It lasts
        // until a success or an insufficient-coin error clears it, so a repeat of the same code
        // after any other failure sends the same id, while switching to another code starts a new
        // one.
        val requestId = pendingPurchaseRequestId
            ?: UUID.randomUUID().toString().replace("-", "").also {
                pendingPurchaseRequestId = it
            }
        viewModel.cosmeticPurchase(item.cosmeticCode, requestId, aiIdValue)
    }

    private fun handlePurchaseResult(purchaseStatus: String?, owned: Boolean) {
        // A purchase counts as done when owned is true or the status is FULFILLED. The pending
        // item is captured before the fields are cleared so it can be auto-equipped. Items already
        // equipped, with a blank code or without a palace id only refetch the tab. PROCESSING
        // shows a toast and refetches, and any other status changes nothing and keeps the pending
        // state.
        val purchaseDone = owned || purchaseStatus == "FULFILLED"
        if (purchaseDone) {
            val item = pendingPurchaseItem
            clearPendingPurchaseKey()
            pendingPurchaseItem = null
            track("purchase_success", "other", "装扮购买成功")
            ToastUtil.showMessage("购买成功")
            if (item != null && !item.equipped && item.cosmeticCode.isNotBlank() && palaceIdValue > 0) {
                autoEquipAfterPurchase = true
                equip(item)
            } else {
                refreshCurrentTab()
            }
        } else if (purchaseStatus == "PROCESSING") {
            track("purchase_processing", "other", "装扮购买处理中")
            ToastUtil.showMessage("购买处理中，请稍后刷新")
            refreshCurrentTab()
        }
    }

    private fun showCoinShortDialog(currentCoin: Long, shortCoin: Long) {
        // Replaces any open shortage dialog so that coinShortDialog always refers to the one being
        // shown.
        coinShortDialog?.dismiss()
        coinShortDialog = null
        track(
            event = "recharge_jump",
            behaviorType = "other",
            name = "心动币不足提示",
            extra = "current_coin=$currentCoin;short_coin=$shortCoin"
        )
        val dialog = CosmeticCoinShortDialog(this, currentCoin, shortCoin)
        coinShortDialog = dialog
        dialog.setTipListener(object : CosmeticCoinShortDialog.TipListener {
            override fun recharge() {
                showPurchaseCurrencyDialog()
            }

            // Cancelling abandons the pending purchase, so a later recharge result will not query
            // the balance. An interstitial ad is then offered.
            override fun cancel() {
                coinShortDialog?.dismiss()
                coinShortDialog = null
                pendingPurchaseItem = null
                AdShowManager.showIntersAd(
                    this@HaremDecorActivity,
                    object : IntersAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value,
                        false,
                        0,
                        null,
                        true
                    ) {},
                    App.isVIP()
                )
            }

            override fun showNativeAdView(adContainer: FrameLayout?) {
                adContainer ?: return
                AdShowManager.showNativeAd(
                    this@HaremDecorActivity,
                    adContainer,
                    object : NativeAdStateDelegate(adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {},
                    App.isVIP()
                )
            }
        })
        coinShortDialog?.show()
    }

    private fun showPurchaseCurrencyDialog() {
        // Returns early if the dialog is already showing, so repeated recharge taps don't stack
        // dialogs.
        if (purchaseCurrencyDialog?.isShowing == true) return
        val dialog = PurchaseCurrencyDialog(this)
        purchaseCurrencyDialog = dialog
        dialog.setTipListener(object : PurchaseCurrencyDialog.TipListener {
            override fun close() {
                AdShowManager.showIntersAd(
                    this@HaremDecorActivity,
                    object : IntersAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value,
                        false,
                        0,
                        null,
                        true
                    ) {},
                    App.isVIP()
                )
            }

            override fun clickPackage(dataBean: CurrencyPackageBean?) {
                // Opens the pay screen for the chosen package with request code 1001, which
                // onActivityResult handles. A null package sends "null" as both id and price and 0
                // as the coin count in the title.
                val intent = Intent(this@HaremDecorActivity, VipPayActivity::class.java)
                intent.putExtra("priceId", dataBean?.id.toString())
                intent.putExtra("price", dataBean?.price.toString())
                intent.putExtra("title", "${dataBean?.coin ?: "0"}心动币")
                intent.putExtra("purchaseSource", "V5_COIN")
                startActivityForResult(intent, 1001)
            }

            override fun selectPackage(dataBean: CurrencyPackageBean?) = Unit
        })
        purchaseCurrencyDialog?.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On a successful payment both dialogs close. If a purchase was waiting, the balance is
        // read again under BALANCE_AFTER_RECHARGE, so the balance observer either retries the
        // purchase or shows the shortage dialog again.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            ToastUtil.showMessage("心动币已到账")
            purchaseCurrencyDialog?.dismiss()
            purchaseCurrencyDialog = null
            coinShortDialog?.dismiss()
            coinShortDialog = null
            if (pendingPurchaseItem != null) {
                coinBalancePurpose = BALANCE_AFTER_RECHARGE
                viewModel.coinBalance()
            }
        }
    }

    /**
     * Invalidates only the visible tab's cache and refetches it. The list observer then rebinds
     * and preselects again.
     */
    private fun refreshCurrentTab() {
        if (currentTab == TAB_HEADWEAR) {
            headwearLoaded = false
            viewModel.haremHeadwearList(aiIdValue)
        } else {
            palaceLoaded = false
            viewModel.haremPalaceList(aiIdValue)
        }
    }

    private fun toDecorItem(data: HaremCosmeticData): HaremDecorItem {
        // Labels are checked in order: equipped, then owned, then free, and otherwise the coin
        // price. For example, an owned item that is not equipped shows the owned label even if it
        // has a coin price.
        val price = when {
            data.equipped -> "使用中"
            data.owned -> "已拥有"
            data.priceType == "FREE" -> "免费"
            else -> "${data.priceCoin}心动币"
        }
        // A null code or name becomes an empty string, so onActionClick's blank-code check catches
        // a missing code, and a blank badge becomes null. requiresCoinCheck is true only for
        // COIN-priced items that are neither owned nor equipped.
        return HaremDecorItem(
            cosmeticId = data.cosmeticId,
            cosmeticCode = data.cosmeticCode ?: "",
            name = data.name ?: "",
            priceText = price,
            priceCoin = data.priceCoin,
            iconUrl = data.iconUrl,
            badgeName = data.badgeName?.takeIf { it.isNotBlank() },
            owned = data.owned,
            equipped = data.equipped,
            usable = data.usable,
            canPurchase = data.canPurchase,
            purchaseStatus = data.purchaseStatus,
            requiresCoinCheck = data.priceType == PRICE_TYPE_COIN && !data.owned && !data.equipped,
        )
    }

    /**
     * EXTRA_DEFAULT_TAB and the tab constants are public. BALANCE_NONE, BALANCE_SHORT_TIP and
     * BALANCE_AFTER_RECHARGE are the values coinBalancePurpose takes.
     */
    companion object {
        const val EXTRA_DEFAULT_TAB = "extra_default_tab"
        const val TAB_HEADWEAR = 0
        const val TAB_PALACE = 1

        private const val PRICE_TYPE_COIN = "COIN"
        private const val PRICE_TYPE_FREE = "FREE"
        private const val BALANCE_NONE = 0
        private const val BALANCE_SHORT_TIP = 1
        private const val BALANCE_AFTER_RECHARGE = 2
        private const val TOP_BAR_GAP_DP = 16
    }
}
