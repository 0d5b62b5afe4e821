/*
 * Lets any BaseActivity open a GlobalUnlockDialog that can be unlocked by watching reward ads or
 * by paying coins, and reports the outcome through callbacks. The listener is attached before
 * show() and routes each dialog event either to AdShowManager or to the caller.
 */
package com.prisavik.studio.ui.dialog

import android.widget.FrameLayout

import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ToastUtil

fun BaseActivity<*, *>.showGlobalUnlock(
    title: String,
    content: String,
    adCount: Int = 1,
    coinCount: Int = 50,
    adTrigger: String = AdTrigger.AI_HAREM_GAME_UNLOCK.value,
    onPayCoin: ((Int) -> Unit)? = null,
    onUnlocked: (String) -> Unit,
) {
    val adsViewModel = App.adsViewModel
    val dialog = GlobalUnlockDialog(
        context = this,
        mTitle = title,
        mContent = content,
        adCount = adCount,
        coinCount = coinCount,
    )
    dialog.tipListener = object : GlobalUnlockDialog.TipListener {
        override fun lookAds(groupId: String) {
            AdShowManager.showRewardAd(
                this@showGlobalUnlock,
                UnlockLookAdsDelegate(
                    model = adsViewModel,
                    adTrigger = adTrigger,
                    groupId = groupId,
                    loadingDialog = loadingDialog,
                    onSuccess = { success ->
                        if (success) {
                            dialog.lookAdsAdd()
                        }
                    },
                ),
                false,
            )
        }

        override fun payCoin() {
            // Without a payment callback the dialog stays open and only a toast appears; with one,
            // the dialog is dismissed before the callback receives coinCount.
            if (onPayCoin == null) {
                ToastUtil.showMessage("心动币解锁待接口接入")
            } else {
                dialog.dismiss()
                onPayCoin.invoke(coinCount)
            }
        }

        override fun completeLookAds(groupId: String) {
            // The dialog is not dismissed here; onUnlocked just receives the group id reported by
            // the dialog.
            onUnlocked.invoke(groupId)
        }

        override fun showNativeAdView(nativeAdView: FrameLayout?) {
            nativeAdView ?: return
            // The bottom native ad always uses the AI_TIP_DIALOG_BOTTOM trigger, whatever
            // adTrigger the caller passed.
            AdShowManager.showNativeAd(
                this@showGlobalUnlock,
                nativeAdView,
                UnlockNativeAdDelegate(adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value),
                App.isVIP(),
            )
        }

        override fun close() = Unit
    }
    dialog.show()
}
