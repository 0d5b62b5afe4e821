/*
 * Resolves the ad platform's app ID, key and placement IDs. An AD config passed to setAdConfig
 * takes priority, and each getter falls back to a built-in default set otherwise. The only state
 * is one mutable reference that every getter reads on each call. Calls made before setAdConfig
 * return defaults, and later calls see the new config.
 */
package com.prisavik.studio.ad

import com.prisavik.studio.data.model.remote.system.AD

object Config {

    /**
     * Stays null until setAdConfig runs; getters read it on every call, so a later set replaces
     * earlier values without any caching.
     */
    private var ad: AD? = null

    /**
     * Holds one fallback value for each ID getter below.
     */
    private data class PlatformAdDefaults(
        val appId: String,
        val insertAdId: String,
        val rewardPlacementID: String,
        val feedPlacementID: String,
        val splashAdId: String,
        val bannerAdId: String,
        val appKey: String,
        val csjSplashAdId: String
    )

    private val takuDefaults = PlatformAdDefaults(
        appId = "YOUR_TAKU_APP_ID",
        insertAdId = "YOUR_TAKU_INTERSTITIAL_ID",
        rewardPlacementID = "YOUR_TAKU_REWARD_ID",
        feedPlacementID = "YOUR_TAKU_FEED_ID",
        splashAdId = "YOUR_TAKU_SPLASH_ID",
        bannerAdId = "YOUR_TAKU_BANNER_ID",
        appKey = "YOUR_TAKU_APP_KEY",
        csjSplashAdId = ""
    )

    private val gromoreDefaults = PlatformAdDefaults(
        appId = "YOUR_GROMORE_APP_ID",
        insertAdId = "YOUR_GROMORE_INTERSTITIAL_ID",
        rewardPlacementID = "YOUR_GROMORE_REWARD_ID",
        feedPlacementID = "YOUR_GROMORE_FEED_ID",
        splashAdId = "YOUR_GROMORE_SPLASH_ID",
        bannerAdId = "YOUR_GROMORE_BANNER_ID",
        appKey = "",
        csjSplashAdId = "YOUR_CSJ_SPLASH_ID"
    )

    /**
     * Picks which fallback set every getter uses; as written it returns takuDefaults in every
     * case.
     */
    private fun getCurrentDefaults(): PlatformAdDefaults {
        return takuDefaults
    }

    fun setAdConfig(ad: AD) {
        this.ad = ad
    }
    fun getAppId(): String {
        // Safe call plus elvis means a null config or a null field both yield the default; for
        // example, with no config set this returns takuDefaults.appId.
        return ad?.appId ?: getCurrentDefaults().appId
    }

    val insertAdId: String get() {
        return ad?.interstitialId ?: getCurrentDefaults().insertAdId
    }

    val rewardPlacementID: String get() {
        return ad?.rewardId ?: getCurrentDefaults().rewardPlacementID
    }

    val feedPlacementID: String get() {
        return ad?.feedId ?: getCurrentDefaults().feedPlacementID
    }

    val splashAdId: String get() {
        return ad?.splashId ?: getCurrentDefaults().splashAdId
    }

    val bannerAdId: String get() {
        return ad?.bannerId ?: getCurrentDefaults().bannerAdId
    }

    fun getAppKey(): String {
        return ad?.takuKey ?: getCurrentDefaults().appKey
    }

    /**
     * Unlike the other getters, it never consults the remote config.
     */
    fun getCsjSplashAdId(): String {
        return getCurrentDefaults().csjSplashAdId
    }
}
