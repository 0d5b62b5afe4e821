/*
 * Decides when to offer the new-user gift package, shows its dialog, opens the pay page and
 * reports each step as a behavior event. Each public entry point first drops requests for a
 * finishing or destroyed activity. checkNewUserGiftPurchasable then checks a local purchased flag,
 * loads the package through a cached lookup and asks the server whether it can still be bought.
 * The volatile isGiftDialogShowing flag keeps more than one dialog from showing at once. The show
 * count, first-enter flag and purchased flag persist in SpUtil preferences, and pay results come
 * back through GiftPayResultHolder.
 */
package com.prisavik.studio.manage

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.Observer
import com.prisavik.studio.App
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.member.MemberPackageData
import com.prisavik.studio.data.repository.BehaviorRepository
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.CpaRepository
import com.prisavik.studio.ui.activity.VipPayActivity
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.ui.dialog.NewUserGiftDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * All state lives in the companion object, so it is shared process-wide and callers never need an
 * instance.
 */
class NewUserGiftManage {
    companion object {
        private const val TAG = "NewUserGiftManage"

        private const val GIFT_PACKAGE_CODE = "giftNewUserV42"
        private const val BEHAVIOR_TYPE_USER_CLICK = "userClick"
        private const val BEHAVIOR_TYPE_USER_INTO = "userInto"
        private const val BEHAVIOR_TYPE_USER_CLOSE = "userClose"
        private const val BEHAVIOR_TYPE_OTHER = "other"
        private const val BEHAVIOR_TARGET = "other"
        private const val REFERER_HOME = "首页"
        private const val REFERER_START="启动页"
        const val DETAIL_AD_FAIL_HOME = "ad_fail_home"
        const val DETAIL_AD_FAIL_CHAT = "ad_fail_chat"
        const val DETAIL_AD_FAIL_ALBUM = "ad_fail_album"
        const val DETAIL_FIRST_ENTER=   "first_enter"
        /**
         * This cap applies only to showGiftDialogIfPurchasable. Stored counts 0, 1 and 2 allow a
         * dialog, so at most three appear there. The first-enter path uses its own boolean flag
         * and never adds to this count.
         */
        private const val MAX_GIFT_SHOW_COUNT = 3

        /**
         * Neither scope is ever cancelled, so both live as long as the process. SupervisorJob
         * keeps one failed child from cancelling later launches in the same scope.
         */
        private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val contentRepository by lazy { ContentRepository() }
        private val behaviorRepository by lazy { BehaviorRepository() }
        private val cpaRepository by lazy { CpaRepository() }

        /**
         * Set before the dialog is shown and cleared on dismiss or on a failed show. It stops a
         * second dialog from stacking on the first.
         */
        @Volatile
        private var isGiftDialogShowing = false

        /**
         * Holds the first non-null package found. It stays null after an empty lookup, so the next
         * call queries again.
         */
        @Volatile
        private var giftPackageCache: MemberPackageData? = null

        //检查是否弹出新人礼包
        fun showGiftDialogIfPurchasable(activity: Activity, detail: String) {
            // Cheap local checks run before any network call is made.
            if (!isUsable(activity) || isGiftDialogShowing) return
            if(isShowCountReached(activity)) return
            checkNewUserGiftPurchasable(activity) {
                // These checks run again after the asynchronous status lookup, because the
                // activity may have finished or another dialog may have opened in the meantime.
                if (!isUsable(activity) || isGiftDialogShowing) return@checkNewUserGiftPurchasable
                if(isShowCountReached(activity)) return@checkNewUserGiftPurchasable
                val shown = showGiftDialog( activity, detail = detail)
                // The count grows only when the dialog really appeared.
                if (shown) {
                    markGiftShown(activity)
                }
            }
        }

        //首次进入时检查是否需要触发礼包
        fun checkFirstEnterGift(activity: Activity, onDecided: (shouldShow: Boolean) -> Unit): Boolean {
            // Returns false when no decision will follow, and then onDecided is never called.
            // Returns true when onDecided will be called exactly once, possibly before this method
            // returns if the purchased flag is already set.
            if (!isUsable(activity)) return false
            if (SpUtil.getBoolean(activity, "key_new_user_gift_shown", false)) return false
            checkNewUserGiftPurchasable(
                activity = activity,
                onPurchasable = {
                    onDecided(true)
                },
                onDecided = { shouldShow ->
                    if (!shouldShow) {
                        // A true decision is ignored here because onPurchasable reports it, so the
                        // caller hears true only once.
                        onDecided(false)
                    }
                }
            )
            return true
        }

        //首次进入礼包弹窗
        fun showFirstEnterGift(activity: Activity, onDismiss: () -> Unit = {}): Boolean {
            val shown = showGiftDialog(activity = activity, detail = DETAIL_FIRST_ENTER, onDismiss = onDismiss)
            if (shown) {
                // The flag is set only on a successful show, so a failed show lets
                // checkFirstEnterGift try again on a later start.
                SpUtil.putBoolean(activity, "key_new_user_gift_shown", true)
            }
            return shown
        }

        //跳转新人礼包角色聊天页
        fun goToNewUserGiftChat(activity: Activity) {
            if (!isUsable(activity)) return
            // Returns an empty string when no referral config is loaded, and the chat page still
            // opens with that empty id.
            val characterId = resolveGiftCharacterId()
            val intent = Intent(activity, MainChatActivity::class.java)
            intent.putExtra("aiAdConfigId", characterId)
            activity.startActivity(intent)
            reportGiftBehavior(BehaviorTrigger.AI_GIFT_PAY_SUCCESS_JUMP, BEHAVIOR_TYPE_OTHER, characterId,REFERER_START)
        }

        //刷新新人礼包配置
        fun refreshReferralConfig() {
            ioScope.launch {
                try {
                    // On failure the previously stored config is kept.
                    AppDataManager.referralAppConfigData = cpaRepository.referralConfig()
                } catch (e: Exception) {
                    LogUtil.e(TAG, "refreshReferralConfig error", e)
                }
            }
        }

        //查询新人礼包是否可购买
        fun checkNewUserGiftPurchasable(activity: Activity, onDecided: (shouldShow: Boolean) -> Unit = {}, onPurchasable: () -> Unit) {
            // A locally stored purchase returns at once with no network call.
            if (isGiftPurchased(activity)) {
                onDecided(false)
                return
            }
            // Callbacks run on the main dispatcher, so they may touch the UI.
            mainScope.launch {
                try {
                    val packageData = loadGiftPackage()
                    if (packageData == null) {
                        LogUtil.e(TAG, "giftNewUser package not found, skip gift dialog")
                        onDecided(false)
                        return@launch
                    }
                    val status = contentRepository.giftNewUserPurchaseStatus(packageData.id)
                    LogUtil.d(
                        TAG,
                        "giftNewUser status: packageId=${packageData.id}, purchasable=${status.purchasable}, purchasedCount=${status.purchasedCount}"
                    )
                    // Both conditions must hold. For example, purchasable true with purchasedCount
                    // 1 still counts as bought. onDecided fires before onPurchasable.
                    if (status.purchasable && status.purchasedCount == 0L) {
                        onDecided(true)
                        onPurchasable()
                    } else {
                        // Persisting the purchase makes every later check stop at the local flag.
                        markGiftPurchased(activity)
                        onDecided(false)
                    }
                } catch (e: Exception) {
                    LogUtil.e(TAG, "giftNewUserPurchaseStatus error, skip gift dialog", e)
                    // Errors do not set the purchased flag, so a later check will query the server
                    // again.
                    onDecided(false)
                }
            }
        }

        //展示新人礼包弹窗
        private fun showGiftDialog(activity: Activity, onClose: () -> Unit = {},detail:String= DETAIL_FIRST_ENTER,onDismiss: () -> Unit = {}): Boolean {
            if (!isUsable(activity)) return false
            if (isGiftDialogShowing) return false
            val dialog = NewUserGiftDialog(activity)
            var buyClicked = false
            // The flag is claimed before show so that a reentrant call sees it. Every path that
            // leaves no dialog on screen clears it again.
            isGiftDialogShowing = true
            dialog.setOnDismissListener {
                isGiftDialogShowing = false
                onDismiss()
            }
            dialog.setTipListener(object : NewUserGiftDialog.TipListener {
                override fun button() {
                    buyClicked = true
                    reportGiftBehavior(BehaviorTrigger.AI_GIFT_BUY_CLICK, BEHAVIOR_TYPE_USER_CLICK, "")
                    dialog.dismiss()
                    openGiftPayPage(activity)
                }

                override fun close() {
                    // Once buy was pressed, a close callback is ignored, so the popup is not also
                    // reported as closed.
                    if (buyClicked) return
                    onClose()
                    reportGiftBehavior(BehaviorTrigger.AI_GIFT_POPUP_CLOSE, BEHAVIOR_TYPE_USER_CLOSE, "")
                }
            })
            try {
                dialog.show()
                reportGiftBehavior(BehaviorTrigger.AI_GIFT_POPUP_SHOW, BEHAVIOR_TYPE_USER_INTO,detail)
                return true
            } catch (e: Exception) {
                // Show failed, so the flag is released here because the dismiss listener will not
                // run.
                isGiftDialogShowing = false
                LogUtil.e(TAG, "showGiftDialog error", e)
                return false
            }
        }

        //打开新人礼包购买页
        private fun openGiftPayPage(activity: Activity) {
            mainScope.launch {
                val packageData = try {
                    loadGiftPackage()
                } catch (e: Exception) {
                    LogUtil.e(TAG, "load gift package error", e)
                    null
                }
                // Checked after the load because the suspend call may outlast the activity.
                if (!isUsable(activity)) return@launch
                if (packageData == null) {
                    ToastUtil.showMessage("暂无新人礼包")
                    return@launch
                }
                val observer = object : Observer<Boolean> {
                    override fun onChanged(value: Boolean?) {
                        if (value == null) return
                        // The observer skips null values and detaches on its first non-null
                        // result, so each opening of the pay page reports at most one outcome.
                        GiftPayResultHolder.result.removeObserver(this)
                        if (value) {
                            // Uses the application context because the launching activity may be
                            // gone when the result arrives.
                            markGiftPurchased(App.instance)
                        }
                        reportGiftBehavior(BehaviorTrigger.AI_GIFT_PAY_RESULT, BEHAVIOR_TYPE_OTHER, if (value) PAY_RESULT_SUCCESS else PAY_RESULT_FAIL)
                    }
                }
                // observeForever delivers an already held value immediately, so the holder is
                // reset before the observer is attached.
                GiftPayResultHolder.reset()
                GiftPayResultHolder.result.observeForever(observer)
                val intent = Intent(activity, VipPayActivity::class.java)
                intent.putExtra(EXTRA_PRICE_ID, packageData.id.toString())
                intent.putExtra(EXTRA_PRICE, packageData.price.toString())
                intent.putExtra(EXTRA_TITLE, packageData.packageName ?: "")
                intent.putExtra(EXTRA_PURCHASE_SOURCE, PURCHASE_SOURCE_GIFT)
                activity.startActivity(intent)
            }
        }

        //上报新人礼包相关行为
        private fun reportGiftBehavior(trigger: BehaviorTrigger,behaviorType:String, detail: String,referer:String= REFERER_HOME) {
            // Fire and forget: failures are only logged and never reach the caller.
            ioScope.launch {
                try {
                    behaviorRepository.behaviorAdd(
                        trigger.value,
                        BEHAVIOR_TARGET,
                        behaviorType,
                        REFERER_HOME,
                        trigger.desc,
                        trigger.desc,
                       detail,
                        referer,
                        ""
                    )
                } catch (e: Exception) {
                    LogUtil.e(TAG, "behaviorAdd error", e)
                }
            }
        }

        private suspend fun loadGiftPackage(): MemberPackageData? {
            // Only a non-null package is ever cached, so a hit skips the network.
            giftPackageCache?.let { return it }
            val packageList = contentRepository.memberPackageList(GIFT_PACKAGE_CODE)
            // An empty package list yields null, which callers treat as "no gift package".
            val packageData = packageList.firstOrNull()
            giftPackageCache = packageData
            return packageData
        }

        //解析新人礼包默认角色
        private fun resolveGiftCharacterId(): String {
            val giftConfig = AppDataManager.referralAppConfigData?.newUserGift
            // Gender "1" picks maleCharacterId, "2" picks femaleCharacterId, and anything else
            // picks defaultCharacterId. For example, gender "2" with femaleCharacterId 15 returns
            // "15", while a missing config returns "".
            return when (App.userInfo.gender) {
                "1" -> giftConfig?.maleCharacterId
                "2" -> giftConfig?.femaleCharacterId
                else -> giftConfig?.defaultCharacterId
            }?.toString().orEmpty()
        }

        //page 是否仍可用于展示弹窗或跳转
        private fun isUsable(activity: Activity): Boolean {
            // Dialogs and activity starts on a finishing or destroyed activity are skipped.
            return !activity.isFinishing && !activity.isDestroyed
        }

        //返回新人礼包弹窗是否正在展示
        fun isGiftPopupShowing(): Boolean {
            return isGiftDialogShowing
        }

        //判断当前设备新人礼包弹窗是否已展示>=3次
        private fun isShowCountReached(activity: Activity): Boolean {
            val showCount = SpUtil.getInt(activity, "key_new_user_gift_show_count", 0)
            // For example, a stored count of 3 returns true and blocks further shows.
            return showCount >= MAX_GIFT_SHOW_COUNT
        }

        //标记新人礼包弹窗展示次数+1
        private fun markGiftShown(activity: Activity) {
            val showCount = SpUtil.getInt(activity, "key_new_user_gift_show_count", 0)
            // A stored count n becomes n + 1, so a missing key becomes 1.
            SpUtil.putInt(activity, "key_new_user_gift_show_count", showCount + 1)
        }

        //判断新人礼包是否已标记为购买
        private fun isGiftPurchased(context: Context): Boolean {
            return SpUtil.getBoolean(context, "key_new_user_gift_purchased", false)
        }

        //标记新人礼包已购买
        private fun markGiftPurchased(context: Context) {
            // Written both when the server reports the package as unavailable and after a
            // successful payment.
            SpUtil.putBoolean(context, "key_new_user_gift_purchased", true)
        }

        //购买页 extra 及支付结果
        private const val EXTRA_PRICE_ID = "priceId"
        private const val EXTRA_PRICE = "price"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_PURCHASE_SOURCE = "purchaseSource"
        private const val PURCHASE_SOURCE_GIFT = "giftNewUser"
        /**
         * Sent as the detail of the AI_GIFT_PAY_RESULT event.
         */
        private const val PAY_RESULT_SUCCESS = "success"
        private const val PAY_RESULT_FAIL = "fail"
    }
}
