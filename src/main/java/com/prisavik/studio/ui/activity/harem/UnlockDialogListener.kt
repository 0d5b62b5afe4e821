/*
 * Routes the unlock dialog's callbacks for one UnlockSession: native ad fill, close, watching an
 * ad and paying coins. Each unlock path returns early when its option is missing or
 * session.isCompleting is set. Otherwise it tracks the click and passes the chosen option to
 * activity.completeUnlockStep. The ad path does this only after the rewarded ad reports success.
 */
package com.prisavik.studio.ui.activity.harem

import android.widget.FrameLayout
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.unlock.V5UnlockOptionData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog

/**
 * 解锁弹窗回调 - 处理广告、激励广告及支付流程，防止重复解锁
 */
class UnlockDialogListener(
    private val session: HaremGameListActivity.UnlockSession,
    private val activity: HaremGameListActivity,
    private val adOption: V5UnlockOptionData?,
    private val coinOption: V5UnlockOptionData?
) : GlobalUnlockDialog.TipListener {

    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        if (nativeAdView == null) return
        AdShowManager.showNativeAd(
            activity,
            nativeAdView,
            UnlockNativeAdDelegate(App.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value),
            App.isVIP()
        )
    }

    override fun close() {
        // Closing without consuming the session drops it and its dialog reference from the
        // activity. A consumed session is left in place.
        if (!session.consumed) {
            session.dialog = null
            activity.unlockSession = null
        }
        // The interstitial is shown only for the pillow-talk unlock point, and only when nothing
        // was unlocked.
        if (!session.consumed && session.businessCode == V5UnlockPoint.HAREM_PILLOW_TALK_UNLOCK.code) {
            AdShowManager.showIntersAd(
                activity,
                UnlockCloseIntersAdDelegate(App.adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value),
                App.isVIP()
            )
        }
    }

    override fun lookAds(groupId: String) {
        if (adOption == null || session.isCompleting) return
        activity.trackUnlock("unlock_ad_click", session, "userClick", "看广告解锁按钮点击")
        // The ad group comes from the session rather than the groupId argument. A failed ad leaves
        // the session unchanged, so the user can try again.
        activity.playRewardAd(session.adGroupId) { success ->
            if (success) {
                activity.completeUnlockStep(session, adOption)
            }
        }
    }

    override fun completeLookAds(groupId: String) {
    }

    override fun payCoin() {
        if (coinOption == null || session.isCompleting) return
        activity.trackUnlock("unlock_coin_click", session, "userClick", "心动币解锁按钮点击")
        // A disabled coin option never unlocks. A coin-shortage reason code goes to showCoinShort,
        // and any other reason shows a toast.
        if (!coinOption.enabled) {
            if (activity.isCoinShortReason(coinOption.disabledReasonCode)) {
                activity.showCoinShort(session)
            } else {
                ToastUtil.showMessage("当前无法使用该方式解锁")
            }
            return
        }
        activity.completeUnlockStep(session, coinOption)
    }
}
