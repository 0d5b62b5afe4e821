/*
 * Holds process-wide state and wires start-up: onCreate stores the singleton, installs crash
 * reporting, tracks the resumed Activity, begins device-id collection and starts the keep-alive
 * service. The companion object is the shared store that other code reads: user info, the VIP and
 * risk flags that gate ads, the lazily built ad and login view models, and the interstitial-timer
 * flag. Ad SDK and background WebView setup are separate calls made later by other code, not by
 * onCreate.
 */
package com.prisavik.studio

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.webkit.WebView
import com.cssky.adadapter.AdSdk
import com.prisavik.studio.ad.Config
import com.prisavik.studio.common.DeviceIDManager
import com.prisavik.studio.common.utils.CrashHandler
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.data.repository.SystemRepository
import com.prisavik.studio.service.KeepAliveService
import com.prisavik.studio.viewmodel.SplashViewModel
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Application：持有全局状态（当前用户、会员与风控标记、当前页面），启动时开始采集设备标识
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so code run during the rest of onCreate can already call
        // getInstance().
        instance = this
        // 崩溃先上报服务端，再交给系统默认处理
        CrashHandler.getInstance().apply {
            init(this@App)
            // 回调阻塞时 CrashHandler 的 3 秒超时取消不了它，上报在这里限时 3 秒
            crashReportCallback = { info -> runBlocking { withTimeoutOrNull(3000) { SystemRepository().crashReport(info.toJsonString()) } } }
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                // The identity check keeps a late pause of an older Activity from clearing one
                // that has already resumed.
                if (currentActivity === activity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // 开屏登录要用到 boxId / OAID，尽早开始获取
        DeviceIDManager.startCollectDeviceId()
        KeepAliveService.start(this)
    }

    /** 初始化广告 SDK，完成后回调 */
    fun initADSDK(onInit: () -> Unit) {
        // onInit is passed straight to the SDK, so when it fires is up to the SDK.
        AdSdk.init(this, Config.getAppId(), Config.getAppKey(), onInit)
    }

    /** 后台 WebView：只启用广告页所需的脚本与存储 */
    fun initWebAd(webView: WebView?) {
        webView ?: return
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
    }

    // Members are read both as properties and as getX() / isX(), so each is a @JvmField or has a
    // renamed JVM getter beside the function of the same name.
    companion object {
        /**
         * The getter is renamed so the JVM name getInstance stays free for the function below;
         * both return the same object.
         */
        @get:JvmName("instanceValue")
        lateinit var instance: App
            private set

        fun getInstance(): App = instance

        @get:JvmName("adsViewModelValue")
        val adsViewModel: AdsViewModel by lazy { AdsViewModel() }

        fun getAdsViewModel(): AdsViewModel = adsViewModel

        /** 登录状态在多个页面间共享 */
        val loginViewModel: SplashViewModel by lazy { SplashViewModel() }

        @JvmField
        var isVIP = false

        fun isVIP(): Boolean = isVIP

        /** 风控通过：为 true 才展示开屏与前置广告 */
        @JvmField
        var isNoRisk = false

        fun isNoRisk(): Boolean = isNoRisk

        @JvmField
        var userInfo = UserInfoData()

        fun getUserInfo(): UserInfoData = userInfo

        /** 主页出现后才允许广告关闭时重启插屏计时 */
        var canStartIntersTimer = false

        var currentActivity: Activity? = null

        const val channel = "official"
    }
}
