/*
 * Runs a coin top-up loop for a BaseActivity. It fetches the balance and shows a coin-short
 * dialog, whose recharge button opens a coin-package dialog; picking a package starts
 * VipPayActivity. The balance is fetched again when the package dialog closes or when the activity
 * resumes after payment. If the balance now covers coinCost, the dialogs are torn down and
 * onRecharged runs; otherwise the coin-short dialog is rebuilt with the new shortfall. The
 * lifecycle observer is registered at construction, so dismiss() must be called to unregister it
 * and release the dialogs.
 */
package com.prisavik.studio.ui.dialog

import android.content.Intent
import android.widget.FrameLayout

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.repository.UserRepository
import com.prisavik.studio.ui.activity.VipPayActivity
import com.prisavik.studio.ui.adapter.CurrencyPackageBean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 心动币不足时的补足流程：不足提示 →（去充值）充值币包弹窗 → 二次校验 →（仍不足）再次不足 / （足够）[onRecharged]。
 */
class CoinShortRechargeFlow(
    private val activity: BaseActivity<*, *>,
    private val onRecharged: () -> Unit,
) {
    /**
     * Each field holds at most one live dialog; callbacks compare identity before clearing, so an
     * old dialog cannot null out a newer one.
     */
    private var coinShortDialog: CosmeticCoinShortDialog? = null
    private var purchaseCurrencyDialog: PurchaseCurrencyDialog? = null

    /** 当前业务需要的心动币数（用于充值后重新校验是否够用）。 */
    private var coinCost: Long = 0L

    /** 充值页已离开（已跳转 Activity）、尚未确认是否成功：回到前台 onResume 时二次校验余额。 */
    private var awaitingRecharge = false

    /**
     * 极简生命周期订阅：仅监听 onResume，从充值页返回时触发二次余额校验。
     */
    private val rechargeObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            // The flag is cleared before the check, so later resumes without a new payment launch
            // do not fetch again.
            if (!awaitingRecharge) return
            awaitingRecharge = false
            checkBalanceAfterRecharge()
        }
    }

    init {
        activity.lifecycle.addObserver(rechargeObserver)
    }

    /**
     * show() uses this to ignore calls while either dialog is already on screen.
     */
    val isShowing: Boolean get() = coinShortDialog?.isShowing == true || purchaseCurrencyDialog?.isShowing == true

    /**
     * 拉取当前余额后弹出「心动币不足」提示。
     * [coinCost] 为本次需要的心动币数。
     */
    fun show(coinCost: Long) {
        if (activity.isFinishing || activity.isDestroyed || isShowing) return
        // A non-positive cost skips the balance fetch and the dialog, and shows only a toast.
        if (coinCost <= 0L) {
            ToastUtil.showMessage("心动币不足，请先充值")
            return
        }
        this.coinCost = coinCost
        loadBalance { balance -> showCoinShortDialog(balance) }
    }

    /** 移除监听、释放弹窗，避免泄漏。 */
    fun dismiss() {
        activity.lifecycle.removeObserver(rechargeObserver)
        purchaseCurrencyDialog?.tipListener = null
        purchaseCurrencyDialog?.dismiss()
        purchaseCurrencyDialog = null
        coinShortDialog?.tipListener = null
        coinShortDialog?.dismiss()
        coinShortDialog = null
    }

    private fun loadBalance(onLoaded: (Long) -> Unit) {
        // GlobalScope is not tied to the activity, so the success branch rechecks finishing or
        // destroyed before calling back; on failure only a toast appears and onLoaded never runs.
        GlobalScope.launch(Dispatchers.Main) {
            runCatching { UserRepository().coinBalance().totalCoin }
                .onFailure { e ->
                    LogUtil.e(TAG, "coinBalance error: ${e.message}")
                    ToastUtil.showMessage("网络异常，请稍后重试")
                }
                .onSuccess { balance ->
                    if (activity.isFinishing || activity.isDestroyed) return@launch
                    onLoaded(balance)
                }
        }
    }

    /** 余额不足时：去充值按钮即打开充值币包弹窗。 */
    private fun showCoinShortDialog(currentCoin: Long) {
        if (activity.isFinishing || activity.isDestroyed) return
        // A previous coin-short dialog that is still showing is dismissed before the new one
        // replaces it.
        coinShortDialog?.takeIf { it.isShowing }?.let {
            coinShortDialog?.dismiss()
            coinShortDialog = null
        }

        // The shortfall is clamped to at least 1: a cost of 50 with a balance of 30 shows 20, and
        // with a balance of 60 shows 1.
        val remain = (coinCost - currentCoin).coerceAtLeast(1L)
        val dialog = CosmeticCoinShortDialog(activity, currentCoin, remain)
        coinShortDialog = dialog
        dialog.tipListener = object : CosmeticCoinShortDialog.TipListener {
            override fun recharge() {
                // The coin-short dialog stays open underneath the package dialog.
                showPurchaseCurrencyDialog()
            }

            override fun cancel() {
                dialog.dismiss()
                if (coinShortDialog === dialog) coinShortDialog = null
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                if (nativeAdView == null) return
                // The bottom-slot ad is loaded only when the dialog supplies a container, and the
                // VIP state is passed along.
                AdShowManager.showNativeAd(activity, nativeAdView, AiTipDialogNativeAdDelegate(
                    App.adsViewModel,
                    AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                ), App.isVIP)
            }
        }
        dialog.show()
    }

    /**
     * 创建 [PurchaseCurrencyDialog] 并把 tipListener 的 close / clickPackage 接好；
     * clickPackage 回调里本端只负责打开 [VipPayActivity]，真正的充值结果由
     * onResume 校验兜底。
     */
    private fun showPurchaseCurrencyDialog() {
        // Repeated recharge taps open only one package dialog.
        purchaseCurrencyDialog?.takeIf { it.isShowing }?.let { return }
        val dialog = PurchaseCurrencyDialog(activity)
        purchaseCurrencyDialog = dialog
        dialog.tipListener = object : PurchaseCurrencyDialog.TipListener {
            override fun selectPackage(dataBean: CurrencyPackageBean?) {
            }

            override fun clickPackage(dataBean: CurrencyPackageBean?) {
                // Set before the activity starts, so the onResume that follows the return triggers
                // the balance recheck.
                awaitingRecharge = true
                val intent = Intent(activity, VipPayActivity::class.java)
                // With a null package the id and price extras become the string "null", and the
                // coin count falls back to "0".
                intent.putExtra("priceId", dataBean?.id.toString())
                intent.putExtra("price", dataBean?.price.toString())
                intent.putExtra("title", (dataBean?.coin ?: "0") + "心动币")
                intent.putExtra("purchaseSource", PURCHASE_SOURCE)
                activity.startActivity(intent)
            }

            override fun close() {
                if (purchaseCurrencyDialog === dialog) purchaseCurrencyDialog = null
                // Closing without buying also rechecks, which leads back to the coin-short dialog
                // if the balance is still low.
                checkBalanceAfterRecharge()
            }
        }
        dialog.show()
    }

    /** 充值关闭后二次校验余额：够用则走 [onRecharged]，否则回到不足弹窗。 */
    private fun checkBalanceAfterRecharge() {
        if (activity.isFinishing || activity.isDestroyed) return
        // The listener is detached before dismissing, so the package dialog can no longer call
        // back into this flow.
        purchaseCurrencyDialog?.tipListener = null
        purchaseCurrencyDialog?.dismiss()
        purchaseCurrencyDialog = null
        loadBalance { balance ->
            if (balance >= coinCost) {
                coinShortDialog?.tipListener = null
                coinShortDialog?.dismiss()
                coinShortDialog = null
                onRecharged.invoke()
            } else {
                showCoinShortDialog(balance)
            }
        }
    }

    private companion object {
        const val TAG = "CoinShortRecharge"

        /** 充值支付关联的业务 source。 */
        const val PURCHASE_SOURCE = "V5_COIN"
    }
}
