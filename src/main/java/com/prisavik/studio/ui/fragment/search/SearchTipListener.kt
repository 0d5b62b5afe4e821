/*
 * Handles the callbacks of the role-selection dialog opened from SearchFragment, turning each user
 * action into an ad or unlock flow. Native ads are shown in the dialog's view, and closing the
 * dialog triggers an interstitial. Confirming a scene runs the unlock flow, and only its success
 * callback launches a chat activity chosen by the scene type. Watching an ad for a role shows a
 * rewarded ad first, unless the user is VIP, and then hands control back to the dialog.
 */
package com.prisavik.studio.ui.fragment.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.chat.ThereChatActivity
import com.prisavik.studio.ui.activity.chat.TwoChatActivity
import com.prisavik.studio.ui.dialog.square.SelectRoleDialog

import java.io.Serializable

import kotlin.jvm.internal.Ref

/**
 * The dialog is held through an ObjectRef, so its element is read when a callback runs, not when
 * this listener is built.
 */
class SearchTipListener(private val fragment: SearchFragment, private val selectRoleDialog: Ref.ObjectRef<SelectRoleDialog>) : SelectRoleDialog.TipListener {
    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        // nativeAdView is force-unwrapped, so a null view from the dialog throws here.
        AdShowManager.showNativeAd(
            fragment.requireActivity(),
            nativeAdView!!,
            object :
                NativeAdStateDelegate(
                    fragment.adsViewModel,
                    AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                ) {},
            App.isVIP()
        )
    }

    override fun role(dataBean: AIDetailsData?, position: Int) {

    }

    override fun close() {
        // The interstitial is created with startTimer set to true.
        AdShowManager.showIntersAd(
            fragment.requireActivity(),
            object :
                IntersAdStateDelegate(
                    fragment.adsViewModel,
                    AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value,
                    startTimer = true
                ) {},
            App.isVIP()
        )
    }

    override fun sure(dataBean: MultiSceneData) {
        // resourceId is sent only for a positive id: an id of 7 gives "7", while 0 or a negative
        // id gives null.
        V5UnlockManager.unlock(
            fragment.requireActivity(),
            V5UnlockPoint.AI_V5_MULTI_SCENE_ENTER,
            resourceId = dataBean.id.takeIf { it > 0 }?.toString(),
            adTrigger = AdTrigger.AI_MAIN_CHAT_LOVE_RECORD_UNLOCK.value
        ) {
            // The last character of sceneType picks the screen: "…2" opens TwoChatActivity and
            // "…3" opens ThereChatActivity. A null sceneType or any other ending launches nothing.
            if (dataBean.sceneType?.takeLast(1) == "2") {
                startSceneActivity(fragment.requireActivity(), TwoChatActivity::class.java, "SceneData" to dataBean)
            } else if (dataBean.sceneType?.takeLast(1) == "3") {
                startSceneActivity(fragment.requireActivity(), ThereChatActivity::class.java, "SceneData" to dataBean)
            }
        }
    }

    override fun lookAds(dataBean: AIDetailsData?, position: Int) {
        // A VIP user skips the ad, and the dialog's lookAds is called directly.
        if (App.isVIP()) {
            selectRoleDialog.element.lookAds(dataBean,position)
        } else{
            // Each rewarded-ad request gets a freshly generated ad id.
            val adId = AdIdGenerator.generateIdForAdGroupId()
            AdShowManager.showRewardAd(
                fragment.requireActivity(),
                object :
                    RewardAdStateDelegate(
                        fragment.adsViewModel,
                        AdTrigger.AI_SCENE_PEOPLE_UNLOCK.value,
                        adId,
                        false,
                        0,
                        loadingDialog = (fragment.activity as BaseActivity<*, *>).loadingDialog,
                        rewardCallback = { isAdSuccess ->
                            selectRoleDialog.element.lookAds(dataBean,position)
                        },
                    ) {},
                isVip = false
            )
        }
    }

    // Builds the launch intent, putting each pair as an extra of its matching type
    private fun startSceneActivity(context: Context, target: Class<out Activity>, vararg pairs: Pair<String, Any?>) {
        val intent = Intent(context, target)
        for ((key, value) in pairs) {
            // Branch order matters because a String is also Serializable. It must match first to
            // use the String overload. A value that fits no branch, including null, is not added.
            when (value) {
                is String -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Bundle -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
            }
        }
        context.startActivity(intent)
    }
}
