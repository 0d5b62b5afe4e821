/*
 * Each show method checks its guards, calls delegate.onAdRequest() and then hands the same
 * delegate to the ad SDK as its callback. A request is therefore reported only when the SDK call
 * actually follows. Placement ids come from Config, and the preload methods warm the reward and
 * interstitial placements ahead of a show.
 */
package com.prisavik.studio.ad

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cssky.adadapter.AdSdk
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ad.adaction.SplashAdStateDelegate

/**
 * 各类广告的展示入口：先由 delegate 上报请求，再交给广告 SDK。
 * 会员（isVip）不展示插屏、信息流广告；激励广告由用户主动观看，照常展示
 */
object AdShowManager {

    fun showSplashAd(activity: Activity, container: ViewGroup, delegate: SplashAdStateDelegate) {
        delegate.onAdRequest()
        AdSdk.showSplash(activity, container, Config.splashAdId, delegate)
    }

    fun showRewardAd(activity: Activity, delegate: RewardAdStateDelegate, isVip: Boolean) {
        // A finishing Activity returns before onAdRequest, so no request is reported.
        if (activity.isFinishing) return
        delegate.onAdRequest()
        AdSdk.showReward(activity, Config.rewardPlacementID, delegate)
    }

    fun showIntersAd(activity: Activity?, delegate: IntersAdStateDelegate, isVip: Boolean) {
        // Null, finishing or VIP all skip both the report and the SDK call.
        if (activity == null || activity.isFinishing || isVip) return
        delegate.onAdRequest()
        AdSdk.showInterstitial(activity, Config.insertAdId, delegate)
    }

    fun showNativeAd(activity: Activity, container: FrameLayout, delegate: NativeAdStateDelegate, isVip: Boolean) {
        if (activity.isFinishing || isVip) return
        delegate.onAdRequest()
        AdSdk.showFeed(activity, container, Config.feedPlacementID, delegate)
    }

    /** 预加载激励广告 */
    fun preRewardAd(activity: Activity) = AdSdk.preload(Config.rewardPlacementID)

    /** 预加载插屏广告 */
    fun preIntersAd(activity: Activity) = AdSdk.preload(Config.insertAdId)
}
