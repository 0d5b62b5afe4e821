/*
 * Runs one content-unlock attempt at a time: unlock() opens a Session and asks the view model for
 * unlock options, and the observers set up in init send each result back into that session. A
 * query result either finishes at once when the content is already unlocked, or shows a dialog
 * that offers ad and/or coin unlocking. With only an ad option, the reward ad plays straight away.
 * A chosen method ends in viewModel.unlockComplete, and a successful reply reaches finish(), which
 * fires onUnlocked once. When coins run short, the dialog is closed and a recharge flow opens;
 * after recharging, the same unlock restarts from a fresh query.
 */
package com.prisavik.studio.ui.dialog

import androidx.lifecycle.LifecycleOwner
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.unlock.UnlockGrant
import com.prisavik.studio.data.model.remote.unlock.V5UnlockOptionData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.data.model.remote.unlock.V5UnlockQueryData
import com.prisavik.studio.manage.BehaviorTracker
import com.prisavik.studio.viewmodel.unlock.V5UnlockHost
import android.widget.FrameLayout
import java.util.UUID

/**
 * The observers are registered once, in init, against lifecycleOwner. Each of them returns early
 * when no session is active, so events that arrive between attempts are dropped.
 */
class V5UnlockFlow(
    private val activity: BaseActivity<*, *>,
    private val viewModel: V5UnlockHost,
    lifecycleOwner: LifecycleOwner
) {
    /**
     * Holds the state of one attempt. suppressingClose hides dismissals made by this code from the
     * close handler. consumed makes success happen only once. isCompleting blocks a second
     * complete request while one is pending. adRequested marks that a reward ad was started.
     */
    private class Session(
        val businessCode: String,
        val aiId: Int?,
        val resourceId: String,
        val title: String,
        val content: String,
        val adTrigger: String,
        val closeIntersTrigger: String?,
        val onUnlocked: (UnlockGrant) -> Unit
    ) {
        var query: V5UnlockQueryData? = null
        var dialog: GlobalUnlockDialog? = null
        var suppressingClose = false
        var consumed = false
        var isCompleting = false
        var adRequested = false
        /**
         * Stays 0 when the query has no coin option. It is used only for tracking and as the
         * amount passed to the recharge flow.
         */
        var coinCost = 0L
        /**
         * Comes from the query's groupId, or from the dialog's own value when that is blank. It is
         * sent with AD completions and with the reward ad.
         */
        var adGroupId: String = ""
        /**
         * Set to "free", "ad" or "coin" and added to tracking names once it is not blank.
         */
        var channel: String = ""
    }

    /**
     * Null means idle. unlock() refuses to start while this is set, and isRunning reads it.
     */
    private var session: Session? = null
    private var coinShortFlow: CoinShortRechargeFlow? = null
    /**
     * Written only by finish(), from the query's operationId. It is empty when the query had none.
     */
    var lastOperationId: String = ""
        private set

    val isRunning: Boolean
        get() = session != null

    init {
        // Results are matched by businessCode, so a reply for a different code leaves the current
        // session alone. A query that reports unlocked skips the dialog, marks the channel as free
        // and finishes.
        viewModel.unlockQueryResult.observe(lifecycleOwner) { event ->
            val current = session ?: return@observe
            if (current.businessCode != event.businessCode) return@observe
            activity.loadingDialog.dismiss()
            val data = event.data
            current.query = data
            if (data?.unlocked == true) {
                current.channel = "free"
                finish(current)
            } else {
                current.query = data
                showUnlockDialog(current)
            }
        }

        // isCompleting is cleared before branching so the user can retry. A null reply, an
        // explicit failure and a not-yet-complete ad count each keep the dialog visible, except
        // for coin shortage, which moves to recharge.
        viewModel.unlockCompleteResult.observe(lifecycleOwner) { event ->
            val current = session ?: return@observe
            if (current.businessCode != event.businessCode) return@observe
            activity.loadingDialog.dismiss()
            current.isCompleting = false
            val data = event.data
            if (data?.unlocked == true) {
                finish(current)
            } else {
                if (data == null) {
                    trackFail(current, "request_null")
                    ToastUtil.showMessage("解锁失败，请稍后重试")
                    ensureDialogShown(current)
                } else if (data.status == "FAILED" || !data.errorCode.isNullOrBlank()) {
                    trackFail(current, data.errorCode.orEmpty())
                    if (isCoinShortReason(data.errorCode)) {
                        showCoinShort(current)
                    } else {
                        ToastUtil.showMessage(errorText(data.errorCode))
                        ensureDialogShown(current)
                    }
                } else {
                    // Example: completedAdCount 1, requiredAdCount 3 and remainingAdCount null
                    // give remain = 2. If the completed count goes past the required count,
                    // coerceAtLeast turns the difference into 0.
                    val progressCurrent = data.completedAdCount ?: 0
                    val progressRequired = data.requiredAdCount ?: 0
                    ensureDialogShown(current)
                    current.dialog?.setAdProgress(progressCurrent, progressRequired)
                    val remain = data.remainingAdCount ?: (progressRequired - progressCurrent).coerceAtLeast(0)
                    trackFail(current, "ad_in_progress:$progressCurrent/$progressRequired")
                    if (remain > 0) {
                        ToastUtil.showMessage("本次已记录，还需观看 $remain 次广告才能解锁")
                    } else {
                        ToastUtil.showMessage("解锁未完成，请重试")
                    }
                }
            }
        }

        // Unlike the result observers, this one does not check businessCode, so any API error
        // reaches whatever session is active. Code 520 is handled as coin shortage: the dialog
        // closes, the session ends and the platform guide dialog appears.
        viewModel.apiException.observe(lifecycleOwner) { apiException ->
            val current = session ?: return@observe
            activity.loadingDialog.dismiss()
            if (apiException.code == 520) {
                trackFail(current, "api_520")
                closeUnlockDialogForCoinShort(current)
                activity.showCoinShortGuideDialog()
            } else {
                trackFail(current, "api_${apiException.code}")
                ToastUtil.showMessage(apiException.msg ?: "解锁失败，请稍后重试")
                ensureDialogShown(current)
            }
        }

        // A generic error keeps the session and shows the dialog again so the user can pick a
        // method once more.
        viewModel.errorState.observe(lifecycleOwner) {message ->
            val current = session ?: return@observe
            activity.loadingDialog.dismiss()
            trackFail(current, "error")
            ToastUtil.showMessage(message ?: "解锁失败，请稍后重试")
            ensureDialogShown(current)
        }
    }

    /**
     * Returns true only for a session whose reward ad was started with no complete request
     * pending, such as an ad whose result never came back. Sessions that are still querying or
     * completing are kept.
     */
    fun releaseStaleSession(): Boolean {
        val current = session ?: return false
        if (!current.adRequested || current.isCompleting) {
            return false
        }
        LogUtil.d("V5UnlockFlow", "releaseStaleSession -> ${current.businessCode}")
        reset()
        activity.loadingDialog.dismiss()
        return true
    }

    fun unlock(
        businessCode: String,
        aiId: Int? = null,
        resourceId: String?,
        title: String? = null,
        content: String? = null,
        adTrigger: String = AdTrigger.AI_HAREM_GAME_UNLOCK.value,
        requestId: String? = null,
        closeIntersTrigger: String? = null,
        onUnlocked: (UnlockGrant) -> Unit
    ) {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        // A session abandoned mid-ad is cleared first; any other active session makes this call
        // return silently, without calling onUnlocked.
        releaseStaleSession()
        if (session != null) {
            return
        }
        // Supplies the fallback title and description when the caller gives none. A blank
        // resourceId falls back to businessCode.
        val point = V5UnlockPoint.fromCode(businessCode)
        // 记录 session 全局控制，然后请求解锁信息
        session = Session(
            businessCode = businessCode,
            aiId = aiId,
            resourceId = resourceId?.takeIf { it.isNotBlank() } ?: businessCode,
            title = title ?: point?.title ?: "解锁提示",
            content = content ?: point?.desc.orEmpty(),
            adTrigger = adTrigger,
            closeIntersTrigger = closeIntersTrigger,
            onUnlocked = onUnlocked
        )
        activity.loadingDialog.show()
        // Without a caller requestId, each query gets a new random UUID.
        viewModel.unlockQuery(requestId ?: UUID.randomUUID().toString(), businessCode, aiId, session!!.resourceId)
    }

    /**
     * Ends the current attempt without calling onUnlocked. The listener is cleared before dismiss
     * so this dismissal cannot reach the close handler.
     */
    fun reset() {
        val current = session ?: return
        current.dialog?.let {
            current.dialog = null
            it.setTipListener(null)
            it.dismiss()
        }
        coinShortFlow?.dismiss()
        coinShortFlow = null
        session = null
    }

    /**
     * A missing query or a query with no AD or COIN option ends the session without calling back.
     */
    private fun showUnlockDialog(current: Session) {
        val query = current.query
        if (query == null) {
            ToastUtil.showMessage("解锁信息获取失败，请重试")
            session = null
            return
        }
        // Only the first option of each method code is used.
        val adOption = query.options.firstOrNull { it.methodCode == "AD" }
        val coinOption = query.options.firstOrNull { it.methodCode == "COIN" }
        if (adOption == null && coinOption == null) {
            ToastUtil.showMessage("暂无可用的解锁方式，请稍后重试")
            session = null
            return
        }
        // The ad count shown falls back to 1 when it is missing or not positive, and the coin
        // price falls back to DEFAULT_COIN_COST. For example, a coinCost of 0 displays 50, while
        // the coinCost stored in the session stays 0.
        val dialog = GlobalUnlockDialog(
            activity,
            current.title,
            current.content,
            adOption?.adRequiredCount?.takeIf { it > 0 } ?: 1,
            coinOption?.coinCost?.toInt()?.takeIf { it > 0 } ?: DEFAULT_COIN_COST
        )
        current.dialog = dialog
        current.coinCost = coinOption?.coinCost ?: 0L
        dialog.showLookAds = adOption != null
        dialog.showPayCoin = coinOption != null
        current.adGroupId = query.groupId?.takeIf { it.isNotBlank() } ?: dialog.adGroupId
        dialog.setTipListener(object : GlobalUnlockDialog.TipListener {
            // A close by the user ends the session and, when closeIntersTrigger is not blank,
            // shows an interstitial ad. It is ignored while hideUnlockDialog dismisses the dialog
            // or after success.
            override fun close() {
                if (current.suppressingClose || current.consumed) {
                    return
                }
                current.dialog = null
                session = null
                current.closeIntersTrigger?.takeIf { it.isNotBlank() }?.let {
                    val showAd = object : IntersAdStateDelegate(App.adsViewModel, triggerPoint = it, startTimer = true) {}
                    AdShowManager.showIntersAd(activity, showAd, App.isVIP())
                }
            }

            // The groupId passed in is ignored; the session's adGroupId is used instead.
            override fun lookAds(groupId: String) {
                startAdUnlock(current, adOption, true)
            }

            override fun payCoin() {
                val option = coinOption
                if (option == null) {
                    ToastUtil.showMessage("当前解锁方式暂不可用")
                    return
                }
                if (current.isCompleting) return
                trackClick(current, "coin")
                current.channel = "coin"
                // An enabled coin option completes straight away. A disabled one goes to recharge
                // when its reason code looks like a balance problem, and otherwise shows a
                // message.
                if (option.enabled) {
                    complete(current, option)
                } else if (isCoinShortReason(option.disabledReasonCode)) {
                    showCoinShort(current)
                } else {
                    ToastUtil.showMessage(disabledText(option.disabledReasonCode))
                }
            }

            override fun completeLookAds(groupId: String) {
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                nativeAdView ?: return
                val showAd = object : NativeAdStateDelegate(App.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {}
                AdShowManager.showNativeAd(activity, nativeAdView, showAd, App.isVIP())
            }
        })
        // With only an ad option, the ad starts without showing the dialog; the dialog appears
        // later only if the ad path fails, because fromDialogClick is false.
        if (adOption != null && coinOption == null) {
            startAdUnlock(current, adOption, false)
        } else {
            dialog.show()
            track(
                "unlock_popup_show", current, "userInto",
                "二选一弹窗展示",
                "ad_enabled=${adOption?.enabled == true};coin_enabled=${coinOption?.enabled == true}"
            )
        }
    }

    private fun startAdUnlock(
        current: Session,
        adOption: V5UnlockOptionData?,
        fromDialogClick: Boolean
    ) {
        // When fromDialogClick is false, the dialog has not been shown yet. In that case a
        // disabled option or a failed ad shows the dialog through ensureDialogShown.
        if (adOption == null) {
            ToastUtil.showMessage("当前解锁方式暂不可用")
            return
        }
        if (current.isCompleting) return
        if (fromDialogClick) {
            trackClick(current, "ad")
        }
        if (!adOption.enabled) {
            ToastUtil.showMessage(disabledText(adOption.disabledReasonCode))
            if (!fromDialogClick) {
                ensureDialogShown(current)
            }
            return
        }
        // Set before the ad plays so releaseStaleSession can clear this session if the ad never
        // reports back.
        current.adRequested = true
        playRewardAd(current.adTrigger, current.adGroupId) { success ->
            if (activity.isFinishing || activity.isDestroyed) {
                reset()
            } else if (success) {
                // The dialog is hidden under suppressingClose so the dismissal does not end the
                // session before complete() runs.
                hideUnlockDialog(current)
                complete(current, adOption)
            } else {
                ToastUtil.showMessage("广告记录上报失败，请重试")
                if (!fromDialogClick) {
                    ensureDialogShown(current)
                }
            }
        }
    }

    /**
     * callbackTriggered makes sure onFinished runs at most once, whether it is reached through the
     * delegate's result callback or through the onAdClose fallback.
     */
    private fun playRewardAd(
        adTrigger: String,
        groupId: String,
        onFinished: (Boolean) -> Unit
    ) {
        var callbackTriggered = false
        val showAd = object : RewardAdStateDelegate(
            App.adsViewModel,
            adTrigger,
            groupId,
            false,
            0,
            activity.loadingDialog,
            { success ->
                callbackTriggered = true
                onFinished(success)
            }
        ) {
            override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                super.onAdClose(adEcpmInfo, transId)
                // adEcpmInfo 为空时手动关闭加载框
                if (adEcpmInfo == null) {
                    activity.loadingDialog.dismiss()
                }
                // When the reward arrived but the result callback has not fired, closing the ad
                // counts as success.
                if (!callbackTriggered && isRewardArrived()) {
                    callbackTriggered = true
                    onFinished(true)
                }
            }
        }
        AdShowManager.showRewardAd(activity, showAd, false)
    }

    /**
     * A missing operationId shows a message and leaves the session and the dialog as they are, so
     * the user stays in the flow.
     */
    private fun complete(current: Session, option: V5UnlockOptionData) {
        if (activity.isFinishing || activity.isDestroyed) {
            reset()
            return
        }
        val operationId = current.query?.operationId
        if (operationId.isNullOrBlank()) {
            ToastUtil.showMessage("解锁信息已失效，请退出重进")
            return
        }
        // This guard, together with the one in startAdUnlock and payCoin, keeps a second tap from
        // sending another complete request while one is pending.
        if (current.isCompleting) return
        current.isCompleting = true
        current.channel = if (option.methodCode == "AD") "ad" else "coin"
        activity.loadingDialog.show()
        viewModel.unlockComplete(
            requestId = UUID.randomUUID().toString(),
            operationId = operationId,
            businessCode = current.businessCode,
            aiId = current.aiId,
            resourceId = current.resourceId,
            methodCode = option.methodCode.orEmpty(),
            optionCode = option.optionCode.orEmpty(),
            adGroupId = if (option.methodCode == "AD") current.adGroupId else null
        )
    }

    /**
     * Does nothing when the dialog was already released, for example after coin shortage or
     * finish.
     */
    private fun ensureDialogShown(current: Session) {
        current.dialog?.takeIf { !it.isShowing }?.show()
    }

    private fun hideUnlockDialog(current: Session) {
        val dialog = current.dialog ?: return
        current.suppressingClose = true
        dialog.dismiss()
        current.suppressingClose = false
    }

    /**
     * session is cleared before onUnlocked runs so the callback can start a new unlock; unlock()
     * would otherwise return early because a session is still set.
     */
    private fun finish(current: Session) {
        if (current.consumed) return
        current.consumed = true
        session = null
        coinShortFlow?.dismiss()
        coinShortFlow = null
        track(
            "unlock_success", current, "other",
            "二选一解锁成功",
            "channel=${current.channel}"
        )
        lastOperationId = current.query?.operationId.orEmpty()
        current.dialog?.let {
            current.dialog = null
            it.setTipListener(null)
            it.dismiss()
        }
        current.onUnlocked(
            UnlockGrant(
                current.adGroupId,
                current.query?.operationId.orEmpty(),
                resourceId = current.resourceId
            )
        )
    }

    /**
     * The isShowing check stops a second recharge flow from opening. The recharge callback holds
     * on to this Session, which lets restartAfterRecharge reuse its parameters.
     */
    private fun showCoinShort(current: Session) {
        if (coinShortFlow?.isShowing == true) return
        closeUnlockDialogForCoinShort(current)
        track(
            "recharge_jump", current, "other",
            "二选一-心动币不足跳充值",
            "coin_cost=${current.coinCost}"
        )
        coinShortFlow = CoinShortRechargeFlow(activity) {
            restartAfterRecharge(current)
        }.also { it.show(current.coinCost) }
    }

    /**
     * The session is cleared only if it is still this one and has not succeeded, so a newer
     * attempt started in the meantime is not dropped.
     */
    private fun closeUnlockDialogForCoinShort(current: Session) {
        val dialog = current.dialog
        current.dialog = null
        dialog?.let {
            it.setTipListener(null)
            it.dismiss()
        }
        if (session === current && !current.consumed) {
            session = null
        }
    }

    private fun track(
        event: String,
        current: Session,
        behaviorType: String,
        name: String,
        extra: String = ""
    ) {
        BehaviorTracker.track(
            trigger = BehaviorTrigger.AI_V5_UNLOCK_EVENT,
            behaviorType = behaviorType,
            pageName = TRACK_PAGE,
            name = buildTrackName(event, name, current, extra)
        )
    }

    /**
     * Example: unlock_fail with reason "x" and channel "coin" gives
     * "name|event=unlock_fail|target=CODE|resourceId=R|channel=coin|reason=x". Semicolons in extra
     * become pipes.
     */
    private fun buildTrackName(
        event: String,
        name: String,
        current: Session,
        extra: String
    ): String {
        return buildString {
            append(name)
            append("|event=").append(event)
            append("|target=").append(current.businessCode)
            if (current.resourceId.isNotBlank()) {
                append("|resourceId=").append(current.resourceId)
            }
            if (current.channel.isNotBlank()) {
                append("|channel=").append(current.channel)
            }
            if (extra.isNotBlank()) {
                append("|").append(extra.replace(";", "|"))
            }
        }
    }

    private fun trackClick(current: Session, channel: String) {
        if (channel == "ad") {
            track(
                "unlock_ad_click", current, "userClick",
                "看广告解锁按钮点击"
            )
        } else {
            track(
                "unlock_coin_click", current, "userClick",
                "心动币解锁按钮点击"
            )
        }
    }

    private fun trackFail(current: Session, reason: String) {
        track(
            "unlock_fail", current, "other",
            "二选一解锁失败",
            "reason=$reason"
        )
    }

    /**
     * This reads as consumed || (session != null && session !== current), so it skips when the
     * attempt already succeeded or a different session has taken over. unlock() is then called
     * with the same inputs but no requestId, so the query gets a fresh UUID.
     */
    private fun restartAfterRecharge(current: Session) {
        if (current.consumed || session != null && session !== current) return
        current.dialog?.let {
            current.dialog = null
            it.setTipListener(null)
            it.dismiss()
        }
        session = null
        // dismiss() also drops the recharge flow's lifecycle observer.
        coinShortFlow?.dismiss()
        coinShortFlow = null
        unlock(
            businessCode = current.businessCode,
            aiId = current.aiId,
            resourceId = current.resourceId,
            title = current.title,
            content = current.content,
            adTrigger = current.adTrigger,
            closeIntersTrigger = current.closeIntersTrigger,
            onUnlocked = current.onUnlocked
        )
    }

    /**
     * The match is a case-insensitive substring test, so "WALLET_CHARGE_FAILED" or "coin_low" both
     * count as coin shortage; null or blank never does.
     */
    private fun isCoinShortReason(reasonCode: String?): Boolean {
        return !reasonCode.isNullOrBlank() && (
            reasonCode.contains("COIN", true) ||
            reasonCode.contains("BALANCE", true) ||
            reasonCode.contains("WALLET", true)
        )
    }

    /**
     * Uses the same substring rules as isCoinShortReason to choose between the shortage message
     * and the generic one.
     */
    private fun disabledText(reasonCode: String?): String {
        LogUtil.d("V5UnlockFlow", "option disabled: $reasonCode")
        return when {
            reasonCode.isNullOrBlank() -> "当前无法使用该方式解锁"
            reasonCode.contains("COIN", true) ||
            reasonCode.contains("BALANCE", true) ||
            reasonCode.contains("WALLET", true) -> "心动币不足，请先充值"
            else -> "当前无法使用该方式解锁"
        }
    }

    /**
     * Only the exact code WALLET_CHARGE_FAILED gets the shortage text. The caller sends other
     * coin-related codes to recharge before reaching this.
     */
    private fun errorText(errorCode: String?): String {
        LogUtil.d("V5UnlockFlow", "complete failed: $errorCode")
        return when (errorCode) {
            "WALLET_CHARGE_FAILED" -> "心动币不足，请先充值"
            else -> "解锁失败，请稍后重试"
        }
    }

    private companion object {
        const val TRACK_PAGE = "二选一解锁弹窗"
        /**
         * Used only for the price shown in the dialog, never for the session's coinCost.
         */
        const val DEFAULT_COIN_COST = 50
    }
}
