/*
 * Runs a paid unlock before a character is invited into moments. startInvite stores a Session and
 * asks the host for unlock status, and the unlockQueryResult observer either invites at once or
 * shows MomentInviteDialog with the AD and COIN options. A dialog button calls
 * completeInviteUnlock; an unlocked unlockCompleteResult ends the session and calls inviteMoment,
 * whose outcome arrives through inviteMomentResult and onInviteResult. Only one Session exists at
 * a time. finishInviteUnlock tears down the session, the dialog and the recharge flow, and
 * isInviting keeps at most one invite request in flight.
 */
package com.prisavik.studio.ui.dialog

import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.unlock.V5UnlockOptionData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.data.model.remote.unlock.V5UnlockQueryData
import com.prisavik.studio.viewmodel.unlock.MomentInviteHost
import java.util.UUID

/**
 * 邀请角色入驻朋友圈的 v5 解锁弹窗流程。
 * 关闭按钮只取消本次流程；广告奖励成功会继续请求任务完成接口。
 */
class MomentInviteFlow(
    private val activity: BaseActivity<*, *>,
    private val viewModel: MomentInviteHost,
    lifecycleOwner: LifecycleOwner,
) {

    /**
     * State for one unlock attempt. Callbacks compare it by identity (===) with session, so a late
     * callback from an older dialog or recharge flow can tell that it is stale.
     */
    private class Session(
        val aiId: Long,
        val aiName: String,
        val avatar: String?,
    ) {
        /**
         * Stays null until the query result arrives; its operationId is required by
         * completeInviteUnlock and is forwarded to inviteMoment.
         */
        var query: V5UnlockQueryData? = null
        var adOption: V5UnlockOptionData? = null
        var coinOption: V5UnlockOptionData? = null
        /**
         * Either the server's group id or a generated one; it is sent only with AD completions and
         * with the invite that follows them.
         */
        var groupId: String = ""
        var dialog: MomentInviteDialog? = null
        /**
         * True from completeInviteUnlock until the complete result arrives, so repeated taps
         * cannot send a second completion.
         */
        var isCompleting = false
        var directInvite = false
    }

    /**
     * Non-null while an unlock attempt is open; startInvite ignores new calls until it is cleared.
     */
    private var session: Session? = null
    private var coinShortFlow: CoinShortRechargeFlow? = null
    /**
     * Independent of session, because session is cleared before inviteMoment runs; it spans the
     * whole invite request.
     */
    private var isInviting = false
    /**
     * Written by startInvite and inviteMoment, then read and reset by the inviteMomentResult
     * observer.
     */
    private var pendingInviteName: String = ""
    private var onInviteResult: ((success: Boolean, aiName: String) -> Unit)? = null

    fun setOnInviteResult(listener: ((success: Boolean, aiName: String) -> Unit)?) {
        onInviteResult = listener
    }

    init {
        // The host's result streams are shared by other unlock points, so every observer drops
        // events whose business code is not this one.
        viewModel.unlockQueryResult.observe(lifecycleOwner) { event ->
            if (event.businessCode != V5UnlockPoint.AI_V5_MOMENTS_INVITE_AI.code) {
                return@observe
            }
            // With no open session, the result belongs to a closed or finished attempt and is
            // ignored, along with its loading state.
            val current = session ?: return@observe
            activity.loadingDialog.dismiss()
            val data = event.data
            if (data == null) {
                finishInviteUnlock(current)
                ToastUtil.showMessage("解锁信息获取失败，请重试")
                return@observe
            }
            current.query = data
            // Already unlocked: no dialog is shown, and the invite carries the query's operationId
            // and no group id.
            if (data.unlocked) {
                finishInviteUnlock(current)
                inviteMoment(current.aiId, current.aiName, data.operationId.orEmpty(), null)
                return@observe
            }
            // Takes the first option for each method; if AD appears twice, only the first counts.
            current.adOption = data.options.firstOrNull { it.methodCode == "AD" }
            current.coinOption = data.options.firstOrNull { it.methodCode == "COIN" }
            if (current.adOption == null && current.coinOption == null) {
                finishInviteUnlock(current)
                ToastUtil.showMessage("暂无可用的解锁方式，请稍后重试")
                return@observe
            }
            // A missing or blank server group id is replaced by a generated one.
            current.groupId = data.groupId?.takeIf { it.isNotBlank() }
                ?: AdIdGenerator.generateIdForAdGroupId()
            showInviteUnlockDialog(current)
            // Fallbacks, for example: adRequiredCount 0 with requiredAdCount 3 gives 3, both
            // missing gives 1; a coinCost of null or 0 gives DEFAULT_COIN_COST, 50.
            current.dialog?.setUnlockInfo(
                current.adOption?.adRequiredCount?.takeIf { it > 0 }
                    ?: data.requiredAdCount?.takeIf { it > 0 }
                    ?: 1,
                current.coinOption?.coinCost?.toInt()?.takeIf { it > 0 } ?: DEFAULT_COIN_COST,
                current.adOption != null,
                current.coinOption != null,
            )
        }

        viewModel.unlockCompleteResult.observe(lifecycleOwner) { event ->
            if (event.businessCode != V5UnlockPoint.AI_V5_MOMENTS_INVITE_AI.code) {
                return@observe
            }
            val current = session ?: return@observe
            activity.loadingDialog.dismiss()
            // Cleared before branching so that any non-unlocked outcome lets the user try again.
            current.isCompleting = false
            val data = event.data
            when {
                data?.unlocked == true -> {
                    finishInviteUnlock(current)
                    inviteMoment(current.aiId, current.aiName, current.query?.operationId.orEmpty(), current.groupId)
                }
                // A null result keeps both the session and the dialog open for a retry.
                data == null -> ToastUtil.showMessage("解锁失败，请稍后重试")
                // Any failure whose code mentions coin, balance or wallet opens the recharge flow;
                // other failures show a toast.
                data.status == "FAILED" || !data.errorCode.isNullOrBlank() -> {
                    if (isCoinShortReason(data.errorCode)) {
                        showInviteCoinShort(current)
                    } else {
                        ToastUtil.showMessage(inviteUnlockErrorText(data.errorCode))
                    }
                }
                else -> {
                    // Partial ad progress, for example: completed 1 of required 3 with remaining
                    // null gives 2, and the toast asks for 2 more ads.
                    val completedCount = data.completedAdCount ?: 0
                    val requiredCount = data.requiredAdCount ?: 0
                    current.dialog?.setAdProgress(completedCount, requiredCount)
                    val remainingCount = data.remainingAdCount
                        ?: (requiredCount - completedCount).coerceAtLeast(0)
                    if (remainingCount > 0) {
                        ToastUtil.showMessage("本次已记录，还需观看 $remainingCount 次广告才能解锁")
                    } else {
                        ToastUtil.showMessage("解锁未完成，请重试")
                    }
                }
            }
        }

        // Fires for every invite request; finishInviting dismisses loading only when this flow had
        // set isInviting.
        viewModel.inviteMomentResult.observe(lifecycleOwner) { success ->
            finishInviting()
            val aiName = pendingInviteName
            pendingInviteName = ""
            if (success) {
                ToastUtil.showMessage("已邀请「$aiName」入驻朋友圈")
            } else {
                ToastUtil.showMessage("邀请失败，请稍后重试")
            }
            onInviteResult?.invoke(success, aiName)
        }
    }

    /**
     * Rejects a non-positive aiId, and ignores the call while another attempt is still open.
     */
    fun startInvite(aiId: Long, aiName: String, avatar: String?) {
        if (aiId <= 0L) {
            ToastUtil.showMessage("角色信息异常，请稍后再试")
            return
        }
        if (session != null) return
        session = Session(aiId, aiName, avatar)
        pendingInviteName = aiName
        activity.loadingDialog.show()
        // Each query gets a fresh request id; businessType and businessId are both derived from
        // aiId.
        viewModel.unlockQuery(
            requestId = UUID.randomUUID().toString(),
            actionCode = V5UnlockPoint.AI_V5_MOMENTS_INVITE_AI.code,
            businessType = aiId.toInt(),
            businessId = aiId.toString(),
        )
    }

    /**
     * The dialog starts with placeholder values and both buttons hidden; the query observer calls
     * setUnlockInfo right after this with the real counts and the enabled methods.
     */
    private fun showInviteUnlockDialog(current: Session) {
        val dialog = MomentInviteDialog(
            activity,
            MOMENT_INVITE_TITLE,
            MOMENT_INVITE_CONTENT,
            1,
            DEFAULT_COIN_COST,
            avatarUrl = current.avatar,
        )
        dialog.setShowLookAds(false)
        dialog.setShowPayCoin(false)
        current.dialog = dialog
        dialog.setTipListener(object : MomentInviteDialog.TipListener {
            // Order matters: a missing option is checked first, then an in-flight completion, then
            // a disabled option.
            override fun lookAds(groupId: String) {
                val adOption = current.adOption
                if (adOption == null) {
                    if (current.directInvite) {
                        confirmInviteDirectly(current)
                    } else {
                        ToastUtil.showMessage("当前解锁方式暂不可用")
                    }
                    return
                }
                if (current.isCompleting) return
                if (!adOption.enabled) {
                    ToastUtil.showMessage(inviteUnlockDisabledText(adOption.disabledReasonCode))
                    return
                }
                // The reward delegate reuses the session's groupId, so the ad and the completion
                // share one group.
                val delegate = object : RewardAdStateDelegate(
                    App.adsViewModel,
                    AdTrigger.AI_FRIEND_MOMENTS_UNLOCK.value,
                    current.groupId,
                    false,
                    0,
                    activity.loadingDialog,
                ) {
                    // Completion is sent only if the reward arrived before the ad closed; closing
                    // early leaves the dialog open for another try.
                    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                        super.onAdClose(adEcpmInfo, transId)
                        if (isRewardArrived()) {
                            completeInviteUnlock(current, adOption)
                        }
                    }
                }
                AdShowManager.showRewardAd(activity, delegate, false)
            }

            override fun completeLookAds(groupId: String) {
            }

            // Checks run in the same order as for ads, except that a coin-shortage reason opens
            // recharge instead of a toast.
            override fun payCoin() {
                val coinOption = current.coinOption
                if (coinOption == null) {
                    if (current.directInvite) {
                        confirmInviteDirectly(current)
                    } else {
                        ToastUtil.showMessage("当前解锁方式暂不可用")
                    }
                    return
                }
                if (current.isCompleting) return
                if (!coinOption.enabled) {
                    if (isCoinShortReason(coinOption.disabledReasonCode)) {
                        showInviteCoinShort(current)
                    } else {
                        ToastUtil.showMessage(inviteUnlockDisabledText(coinOption.disabledReasonCode))
                    }
                    return
                }
                // Coins need no ad step, so completion is requested at once.
                completeInviteUnlock(current, coinOption)
            }

            // Clears the session only if it still belongs to this dialog, and drops any recharge
            // flow; the dialog itself is not dismissed here.
            override fun close() {
                if (session === current) {
                    session = null
                }
                coinShortFlow?.dismiss()
                coinShortFlow = null
            }

            // A null container is skipped; App.isVIP() is passed through to the ad manager.
            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                nativeAdView ?: return
                val delegate = object : NativeAdStateDelegate(
                    App.adsViewModel,
                    AdTrigger.AI_TIP_DIALOG_BOTTOM.value,
                ) {}
                AdShowManager.showNativeAd(
                    activity,
                    nativeAdView,
                    delegate,
                    App.isVIP(),
                )
            }
        })
        dialog.show()
    }

    /**
     * Needs the operationId from the query. The isCompleting guard is repeated here because the ad
     * close callback also calls this method.
     */
    private fun completeInviteUnlock(current: Session, option: V5UnlockOptionData) {
        val operationId = current.query?.operationId
        if (operationId.isNullOrBlank()) {
            ToastUtil.showMessage("解锁信息已失效，请稍后重试")
            return
        }
        if (current.isCompleting) return
        current.isCompleting = true
        activity.loadingDialog.show()
        viewModel.unlockComplete(
            requestId = UUID.randomUUID().toString(),
            operationId = operationId,
            actionCode = V5UnlockPoint.AI_V5_MOMENTS_INVITE_AI.code,
            businessType = current.aiId.toInt(),
            businessId = current.aiId.toString(),
            methodCode = option.methodCode.orEmpty(),
            optionCode = option.optionCode.orEmpty(),
            adGroupId = if (option.methodCode == "AD") current.groupId else null,
        )
    }

    /**
     * Idempotent: each step checks or clears its own reference. The listener is detached before
     * dismiss, so no dialog callback reaches this flow during dismissal.
     */
    private fun finishInviteUnlock(current: Session) {
        if (session === current) {
            session = null
        }
        coinShortFlow?.dismiss()
        coinShortFlow = null
        val dialog = current.dialog ?: return
        current.dialog = null
        dialog.setTipListener(null)
        dialog.dismiss()
    }

    /**
     * The flag is cleared before finishing, so a second button tap returns early.
     */
    private fun confirmInviteDirectly(current: Session) {
        if (isInviting || !current.directInvite) return
        current.directInvite = false
        finishInviteUnlock(current)
        inviteMoment(current.aiId, current.aiName, current.query?.operationId.orEmpty(), null)
    }

    private fun inviteMoment(aiId: Long, aiName: String, unlockOperationId: String, unlockGroupId: String?) {
        // Keeps a single invite request outstanding; later calls are dropped until the result
        // observer calls finishInviting.
        if (isInviting) return
        if (aiId <= 0L) {
            ToastUtil.showMessage("角色信息异常，请稍后再试")
            return
        }
        isInviting = true
        pendingInviteName = aiName
        activity.loadingDialog.show()
        viewModel.inviteMoment(aiId, unlockOperationId, aiId.toString(), unlockGroupId)
    }

    private fun finishInviting() {
        if (!isInviting) return
        isInviting = false
        activity.loadingDialog.dismiss()
    }

    /**
     * Matches the substrings case-insensitively, so a code such as "low_balance" gets the top-up
     * text; null or blank gets the generic text.
     */
    private fun inviteUnlockDisabledText(reasonCode: String?): String {
        LogUtil.d(TAG, "invite unlock option disabled: $reasonCode")
        return when {
            reasonCode.isNullOrBlank() -> "当前无法使用该方式解锁"
            reasonCode.contains("COIN", ignoreCase = true) ||
                reasonCode.contains("BALANCE", ignoreCase = true) ||
                reasonCode.contains("WALLET", ignoreCase = true) -> "心动币不足，请先充值"
            else -> "当前无法使用该方式解锁"
        }
    }

    /**
     * Only the exact WALLET_CHARGE_FAILED code maps to the top-up text.
     */
    private fun inviteUnlockErrorText(errorCode: String?): String {
        LogUtil.d(TAG, "invite unlock complete failed: $errorCode")
        return when (errorCode) {
            "WALLET_CHARGE_FAILED" -> "心动币不足，请先充值"
            else -> "解锁失败，请稍后重试"
        }
    }

    /**
     * Uses the same substring test as inviteUnlockDisabledText; it decides whether to open
     * recharge instead of a toast.
     */
    private fun isCoinShortReason(reasonCode: String?): Boolean {
        return !reasonCode.isNullOrBlank() && (
            reasonCode.contains("COIN", ignoreCase = true) ||
                reasonCode.contains("BALANCE", ignoreCase = true) ||
                reasonCode.contains("WALLET", ignoreCase = true)
            )
    }

    /**
     * At most one recharge flow is visible; a previous flow that is no longer showing is replaced.
     */
    private fun showInviteCoinShort(current: Session) {
        val flow = coinShortFlow
        if (flow != null && flow.isShowing) return
        val newFlow = CoinShortRechargeFlow(
            activity = activity,
            onRecharged = {
                restartInviteUnlockAfterRecharge(current)
            },
        )
        coinShortFlow = newFlow
        // Passes the option's coinCost, or 0 if it is missing, rather than the dialog's fallback
        // of 50.
        newFlow.show(coinCost = current.coinOption?.coinCost ?: 0L)
    }

    /**
     * Ignored when the session has changed since recharge began.
     */
    private fun restartInviteUnlockAfterRecharge(current: Session) {
        if (session !== current) return
        // Nulled first so that finishInviteUnlock does not dismiss the recharge flow that is
        // reporting success.
        coinShortFlow = null
        finishInviteUnlock(current)
        // Runs a fresh query, because the balance has changed; the session is already null, so
        // startInvite's guard lets it through.
        startInvite(current.aiId, current.aiName, current.avatar)
    }

    /**
     * The dialog title and text come from the unlock point; DEFAULT_COIN_COST is the fallback when
     * the server gives no positive cost.
     */
    private companion object {
        const val TAG = "MomentInviteFlow"
        val MOMENT_INVITE_TITLE = V5UnlockPoint.AI_V5_MOMENTS_INVITE_AI.title
        val MOMENT_INVITE_CONTENT = V5UnlockPoint.AI_V5_MOMENTS_INVITE_AI.desc
        const val DEFAULT_COIN_COST = 50
    }
}
