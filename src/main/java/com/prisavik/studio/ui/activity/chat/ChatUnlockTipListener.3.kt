package com.prisavik.studio.ui.activity.chat

import android.content.Intent
import android.widget.FrameLayout
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.manage.NewUserGiftManage
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.ChatUnlockDialog

/**
 * type 1 is the VIP purchase prompt and type 0 is the reward-ad unlock. Any other value makes
 * button1 do nothing.
 */
class ChatUnlockTipListener(
    private val type: Int,
    private val activity: TwoChatActivity,
    private val adGroupId: String
) : ChatUnlockDialog.TipListener {

    override fun button1() {
        when (type) {
            1 -> {// VIP提示，点击购买按钮，跳转VipNewActivity
                activity.startActivity(Intent(activity, VipNewActivity::class.java))
            }
            0 -> {// 展示解锁广告
                // activityId falls back to an empty string when there is no scene data, no first
                // chat or no aiId.
                AdShowManager.showRewardAd(
                    activity,
                    object : RewardAdStateDelegate(
                        viewModel = activity.adsViewModel,
                        placement = AdTrigger.AI_AGAIN_UNLOCK.value,
                        adGroupId = adGroupId,
                        false,
                        vipUnlock = 1,
                        loadingDialog = activity.loadingDialog,
                        onClosePostAction = {
                            activity.viewModel.contentAiAdUnlockDetailAdd(
                                activityId = activity.sceneData?.chats?.firstOrNull()?.aiId?.toString() ?: "",
                                actionCode = "continue",
                                adGroupId = adGroupId,
                                codeTriggerScene = "continue_double"
                            )
                        }
                    ){
                        // super.onAdClose runs first, so the base close handling finishes before
                        // the extra reporting.
                        override fun onAdClose(adEcpmInfo: AdEcpmInfo?, impressionId: String?) {
                            super.onAdClose(adEcpmInfo, impressionId)
                            // Whether the reward arrived decides which event is reported. Only the
                            // failure path offers the new-user gift dialog.
                            if (isRewardArrived()){
                                activity.viewModel.behaviorAdd(
                                    BehaviorTrigger.AI_RENEW_ADS_DIALOG_COMPLETE.value,
                                    "other",
                                    "other",
                                    "续费解锁弹窗",
                                    "解锁视频完成",
                                    "",
                                    "",
                                    "首页",
                                    ""
                                )
                            }else{
                                activity.viewModel.behaviorAdd(
                                    BehaviorTrigger.AI_RENEW_ADS_DIALOG_FAIL.value,
                                    "other",
                                    "other",
                                    "续费解锁弹窗",
                                    "解锁失败",
                                    "",
                                    "",
                                    "首页",
                                    ""
                                )
                                NewUserGiftManage.showGiftDialogIfPurchasable(activity,  "ad_fail_chat")
                            }
                        }
                    },
                    false
                )
            }
        }
    }

    override fun button2() {
        activity.showPurchaseCurrencyialog()
    }

    override fun close() {
        // A non-VIP closing the ad-unlock dialog is sent to the VIP dialog instead. The VIP
        // prompt, or any VIP user, gets the interstitial, with the VIP flag passed along.
        if (type == 0 && !App.isVIP()) {
            activity.showVipDialogAfterUnlockClose()
        } else {
            AdShowManager.showIntersAd(
                activity,
                object : IntersAdStateDelegate(
                    viewModel = activity.adsViewModel,
                    placement = AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value,
                    showReward = true
                ) {},
                App.isVIP()
            )
        }
    }

    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        // The dialog must supply a container. A null view throws NullPointerException here.
        AdShowManager.showNativeAd(
            activity,
            nativeAdView!!,
            object : NativeAdStateDelegate(activity.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {},
            App.isVIP()
        )
    }
}
