/*
 * Runs the launch screen: it requests the app configuration, logs the user in and then leaves for
 * the splash-ad, guidance or main screen. initData starts three things together: the configuration
 * request, a 100 ms progress tick that ends at 7 s, and a 3 s fallback that starts login if the
 * configuration has not arrived yet. Login either checks a stored token or goes through the
 * box-ID, OAID and UMID lookups into loginByIdentity. Either success path then requests user info,
 * and that result chooses between a splash ad and goMain. The flags loginStarted, loginFinished
 * and jumped keep each stage from running twice when these asynchronous paths overlap.
 */
package com.prisavik.studio.ui.activity

import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.Config
import com.prisavik.studio.ad.adaction.SplashAdStateDelegate
import com.prisavik.studio.common.DeviceIDManager
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ClipboardUtils
import com.prisavik.studio.common.utils.DeviceUtil
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.NetworkUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.common.utils.mainHandler
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.ad.AdData
import com.prisavik.studio.databinding.ActivitySplashBinding
import com.prisavik.studio.viewmodel.SplashViewModel
import com.prisavik.studio.viewmodel.ads.AdsViewModel

/**
 * 启动页
 * 1、获取设备ID，优先 OAID，取不到再 UMID
 * 2、系统配置与设备身份同步请求，拿到 OAID/UMID 或处理失败后调用登录
 * 3、根据配置显示 开屏页 或 引导页 或 主页
 */
class SplashActivity : BaseActivity<ActivitySplashBinding, SplashViewModel>(), View.OnClickListener {

    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }
    val TAG = "SplashActivity"

    /**
     * Total progress-bar time in milliseconds; when updatePBTime reaches it, the tick calls
     * goMain.
     */
    private val TIME_MAX = 7000
    private var updatePBTime = 0
    /**
     * Sent to loginByIdentity; stays "0" when the configuration has no ad id or has not arrived
     * yet.
     */
    private var adId = "0"
    private var adData: AdData? = null
    /**
     * Set only at the final step of goMain, so every later goMain, showSplashAd or retry call
     * returns at once.
     */
    private var jumped = false
    /**
     * Shared by the configuration observer and the 3 s fallback so that only one of them starts
     * login.
     */
    private var loginStarted = false
    private var initAllConfigSuccess = false
    /**
     * Set by either login observer; goMain waits briefly while it is still false.
     */
    private var loginFinished = false
    private var goMainRetry = 0
    private var waitLoginRetry = 0
    /**
     * Limits the clipboard check to one run per activity instance, even if user info arrives more
     * than once.
     */
    private var clipboardInviteChecked = false
    /**
     * Holds the code being bound until inviteBindResult reports success, and only then is it
     * saved.
     */
    private var clipboardInviteCode: String? = null

    /**
     * Adds 100 ms per tick and scales it to percent: after 35 ticks updatePBTime is 3500 and
     * progress is 3500 / 70 = 50, and at 7000 it is 100.
     */
    private val updatePBRunnable = object : Runnable {
        override fun run() {
            updatePBTime += 100
            binding.progressBar.progress = updatePBTime / 70
            if (updatePBTime >= TIME_MAX) {
                goMain()
            } else {
                mainHandler.postDelayed(this, 100L)
            }
        }
    }

    /**
     * Posted by goMain for its network and login retries, so onDestroy can remove it.
     */
    private val goMainRetryRunnable = Runnable { goMain() }

    /**
     * Fires 3 s after initData. It starts login without a token check so that a slow configuration
     * request cannot hold up login.
     */
    private val configFallbackRunnable = Runnable {
        if (!loginStarted) {
            LogUtil.w(TAG, "loadAllConfiguration not ready, continue login")
            startLogin()
        }
    }

    override fun getViewBinding(): ActivitySplashBinding {
        return ActivitySplashBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<SplashViewModel> {
        return SplashViewModel::class.java
    }

    override fun initData() {
        viewModel.loadAllConfiguration()
        LogUtil.d(TAG, "initData -> ")
        mainHandler.postDelayed(updatePBRunnable, 100L)
        // Both runnables are removed in onDestroy; goMain and onShowSuccess also stop the progress
        // tick.
        mainHandler.postDelayed(configFallbackRunnable, 3000L)
        App.instance.initWebAd(bgWebView)
    }

    /**
     * force bypasses the loginStarted guard. loginValidResult uses it after an invalid token,
     * because loginStarted is already true at that point.
     */
    private fun startLogin(force: Boolean = false) {
        if (loginStarted && !force) {
            return
        }
        loginStarted = true
        // The returned box ID is not used here; the callback only moves on to the OAID/UMID
        // lookup, and triggerLogin reads the ID later through getBoxId.
        DeviceIDManager.getBoxIdAsync(object : DeviceIDManager.SmRiskListence {
            override fun getBoxId(boxId: String) {
                handleLogin()
            }
        })

    }

    override fun initObserver() {
        super.initObserver()
        viewModel.allConfigResult.observe(this) {
            LogUtil.d(TAG, "systemInfoResult: $it")
            // Forwarded to SplashAdsActivity in selectGender; it is never reset to false.
            initAllConfigSuccess = true
            it.sys?.ad?.let { data ->
                Config.setAdConfig(data)
            }
            //初始化广告SDK
            App.instance.initADSDK {
                LogUtil.d(TAG, "adSdk init success...")
            }
            adData = it.advertisement
            // A missing sys or ad section leaves Config.adConfig unchanged and sets adId back to
            // "0".
            adId = it.sys?.ad?.id ?: "0"
            SpUtil.putInt(this, "LOOK_ADS", 1)
            //加载开屏图片
            it.advertisement?.openScreenImage?.let { url ->
                GlideUtil.loadImage(this, url, binding.loadImg) {
                    // The logo is hidden only after the image has loaded, so a failed load keeps
                    // the logo showing.
                    binding.logo.visibility = View.GONE
                }
            }

            val token = SpUtil.getString(this, "TOKEN")
            // Only whether a token exists is logged, never its value.
            LogUtil.d(TAG, "token: ${if (TextUtils.isEmpty(token)) "empty" else "***"}")
            // If the fallback has already started login, the ad setup above still runs, but the
            // token check is skipped.
            if (loginStarted) {
                LogUtil.d(TAG, "login already started by fallback")
                return@observe
            }
            if (TextUtils.isEmpty(token)) {
                startLogin()
            } else {
                // Marked as started before loginValid so that the pending fallback does nothing.
                loginStarted = true
                viewModel.loginValid()
            }
        }

        viewModel.loginValidResult.observe(this) {
            LogUtil.d(TAG, "loginValidResult: $it")
            // An invalid token is cleared and a fresh identity login is forced; the failed check
            // never sets loginFinished.
            if (!it.valid) {
                viewModel.clearToken()
                startLogin(true)
            } else {
                loginFinished = true
                viewModel.openApp()
                viewModel.unlockConfigGetAll()
                viewModel.getAiIntimacy()
                viewModel.findUserInfo()
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_APP_START.value,
                    "other",
                    "userInto",
                    "启动页",
                    "启动APP",
                    "",
                    "",
                    "启动页",
                    ""
                )
                // A failure here is logged but does not stop the launch flow.
                if (it.isInitUmid) {
                    try {
                        DeviceIDManager.initUMConfigure()
                    } catch (e: Exception) {
                        LogUtil.e(TAG, "initUMConfigure error: ${e.message}")
                    }
                }
            }
        }

        viewModel.loginResult.observe(this) {
            LogUtil.d(TAG, "loginResult: $it")
            loginFinished = true
            // Only a full identity login clears the first-open flag; a valid stored token does not
            // touch it.
            SpUtil.putBoolean(this, "KEY_FIRST_OPEN", false)
            viewModel.openApp()
            viewModel.unlockConfigGetAll()
            viewModel.getAiIntimacy()
            viewModel.findUserInfo()
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_APP_START.value,
                "other",
                "userInto",
                "启动页",
                "启动APP",
                "",
                "",
                "启动页",
                ""
            )

            // Same initialization as the valid-token path, but exceptions are dropped without
            // logging.
            if (it.umInit) {
                try {
                    DeviceIDManager.initUMConfigure()
                } catch (e: Exception) {
                }
            }
            //保存渠道号
            if (!it.channelId.isNullOrEmpty()) {
                SpUtil.putString(this, "KEY_CHANNEL", it.channelId)
                LogUtil.d(TAG, "channel saved: ${it.channelId}")
            }
            if (!it.subChannelId.isNullOrEmpty()) {
                SpUtil.putString(this, "KEY_SUB_CHANNEL_ID", it.subChannelId)
                LogUtil.d(TAG, "subChannelId saved: ${it.subChannelId}")
            }


        }
        viewModel.getAiIntimacyResult.observe(this) {
            LogUtil.d(TAG, "getAiIntimacyResult: $it")
        }

        viewModel.userInfoResult.observe(this) {
            LogUtil.d(TAG, "userInfoResult: $it")
            LogUtil.d(TAG, "isNoRisk : ${App.isNoRisk}")
            // Runs before the screen choice, so the bind request goes out even when goMain follows
            // at once.
            bindClipboardInviteCode()
            viewModel.greetingTrigger()
            // Only when isNoRisk is set does the user see a splash ad here; otherwise the flow
            // goes straight to goMain.
            if (App.isNoRisk) {
                //展示开屏广告
                showSplashAd()
            } else {
                goMain()
            }
        }

        viewModel.unlockConfigGetAllResult.observe(this) {
            LogUtil.d(TAG, "unlockConfigGetAllResult: $it")
        }

        viewModel.inviteBindResult.observe(this) {
            LogUtil.d(TAG, "inviteBindResult: $it")
            if (it.success) {
                // Saved only on success, so a failed bind is tried again on the next launch with
                // the same clipboard text.
                SpUtil.putString(this, "clipboard_invite_code", clipboardInviteCode)
            }
        }
        viewModel.openAppResult.observe(this) {
            LogUtil.d(TAG, "openAppResult: $it")
        }
        viewModel.errorState.observe(this) {
            LogUtil.d(TAG, "errorState: $it")
        }
    }

    private fun bindClipboardInviteCode() {
        if (clipboardInviteChecked) {
            return
        }
        clipboardInviteChecked = true

        // Null clipboard text becomes an empty string, which the length check below rejects.
        val code = ClipboardUtils.getClipText(this)
            ?.trim()
            .orEmpty()
        // Only exactly eight characters after trimming are accepted: "  AB12CD34 " passes, while
        // "ABC" (length 3) is skipped.
        if (code.length != 8) {
            LogUtil.d(TAG, "clipboard invite code skipped, length=${code.length}")
            return
        }

        val lastBoundCode = SpUtil.getString(this, "clipboard_invite_code")
        // The clipboard keeps the same text between launches, so without this check the same code
        // would be bound every time.
        if (code == lastBoundCode) {
            LogUtil.d(TAG, "clipboard invite code already bound: $code")
            return
        }

        clipboardInviteCode = code
        LogUtil.d(TAG, "bind clipboard invite code: $code")
        viewModel.inviteBind(code)
    }

    private fun handleLogin() {
        // Every branch ends in triggerLogin: OAID success gives 0, a valid UMID gives 1, and an
        // invalid UMID or a UMID error gives 2.
        DeviceIDManager.getOaidAsync(object : DeviceIDManager.OaidListener {
            override fun onSuccess(oaid: String) {
                LogUtil.d(TAG, "getOaidAsync: $oaid")
                triggerLogin(0)
            }

            override fun onError(errorMsg: String?) {
                LogUtil.d(TAG, "getOaidAsync: $errorMsg")
                // The UMID lookup runs only after initUMConfigure on the OAID error path.
                DeviceIDManager.initUMConfigure()
                DeviceIDManager.getUmidAsync(object : DeviceIDManager.UmidListener {
                    override fun onSuccess(umid: String) {
                        LogUtil.d(TAG, "getUmidAsync: $umid")
                        if (DeviceUtil.isValidIdentity(umid)) {
                            triggerLogin(1)
                        } else {
                            triggerLogin(2)
                        }
                    }

                    override fun onError(errorMsg: String?) {
                        LogUtil.d(TAG, "getUmidAsync: $errorMsg")
                        triggerLogin(2)
                    }

                })
            }
        })
    }

    private fun triggerLogin(loginType: Int) {
        // The three IDs are read only so their presence can be logged; loginType is used only in
        // the log as well.
        val oaid = DeviceIDManager.oaid.orEmpty()
        val umid = DeviceIDManager.umid.orEmpty()
        val boxId = DeviceIDManager.boxId.orEmpty()
        LogUtil.d(
            TAG,
            "triggerLogin source=$loginType oaid=${oaid.isNotEmpty()} umid=${umid.isNotEmpty()} boxId=${boxId.isNotEmpty()}"
        )
        // The same request is sent whatever loginType is, with the current adId.
        viewModel.loginByIdentity(adId, true)
    }

    //跳转到主页
    private fun goMain() {
        // goMain can be called by the 7 s tick, by ad failure or close, and by the non-risk
        // user-info path. This guard lets only the first finished call navigate.
        if (jumped) return
        LogUtil.d(TAG, "goMain -> ")
        binding.progressBar.progress = 100
        mainHandler.removeCallbacks(updatePBRunnable)
        // With no network the call shows a message and tries again every 2 s, up to five times (2,
        // 4, 6, 8, 10 s). On the sixth call it still shows the message but goes on.
        if (!NetworkUtil.isNetworkAvailable(this.applicationContext)) {
            ToastUtil.showMessage("网络未连接")
            if (goMainRetry < 5) {
                goMainRetry++
                mainHandler.postDelayed(goMainRetryRunnable, 2000L)
                return
            }
        }

        // Waits up to three more 1 s retries for a login result, then carries on even if login has
        // not finished.
        if (!loginFinished && waitLoginRetry < 3) {
            waitLoginRetry++
            LogUtil.d(TAG, "waiting login result before goMain, retry=$waitLoginRetry")
            mainHandler.postDelayed(goMainRetryRunnable, 1000L)
            return
        }

        if (!jumped) {
            jumped = true
            // A missing advertisement gets a default with statusType "3", so selectGender always
            // takes its full branch in that case.
            if (adData == null) {
                adData = AdData()
                adData?.numberOfAds = 3
                adData?.statusType = "3"
            }
            selectGender()
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun showSplashAd() {
        if (jumped) {
            LogUtil.d(TAG, "showSplashAd skipped, already goMain")
            return
        }
        LogUtil.d(TAG, "showSplashAd")
        // The ad fills binding.openAds. Load failure, show failure and close all lead to goMain,
        // whose jumped guard ignores any repeated call.
        AdShowManager.showSplashAd(this, binding.openAds, object : SplashAdStateDelegate(adsViewModel, AdTrigger.AI_LOAD_SPLASH.value) {
            override fun onLoadSuccess(adEcpmInfo: AdEcpmInfo?) {
                super.onLoadSuccess(adEcpmInfo)
                adEcpmInfo ?: return
                LogUtil.d(TAG, "loadSuccess: $adEcpmInfo")
            }

            override fun onLoadFail(errMsg: String) {
                super.onLoadFail(errMsg)
                LogUtil.d(TAG, "loadFail")
                AdShowManager.preRewardAd(this@SplashActivity)
                goMain()
            }

            override fun onShowSuccess(adEcpmInfo: AdEcpmInfo?) {
                super.onShowSuccess(adEcpmInfo)
                // Stopping the tick here keeps the 7 s timeout from leaving the screen while the
                // ad is showing.
                mainHandler.removeCallbacks(updatePBRunnable)
                // The reward ad is pre-requested even when adEcpmInfo is null; hiding the progress
                // bar and logo needs it to be non-null.
                AdShowManager.preRewardAd(this@SplashActivity)
                adEcpmInfo ?: return
                LogUtil.d(TAG, "showSuccess: $adEcpmInfo")
                binding.progressBar.visibility = View.GONE
                binding.logo.visibility = View.GONE
            }

            override fun onShowFail(errMsg: String) {
                super.onShowFail(errMsg)
                LogUtil.d(TAG, "showFail: $errMsg")
                goMain()
            }

            override fun onAdClick(adEcpmInfo: AdEcpmInfo?) {
                super.onAdClick(adEcpmInfo)
                adEcpmInfo ?: return
                LogUtil.d(TAG, "clickAd")
            }

            override fun onAdClose(closeType: Int, adEcpmInfo: AdEcpmInfo?) {
                super.onAdClose(closeType, adEcpmInfo)
                // A close event with null adEcpmInfo does not call goMain.
                adEcpmInfo ?: return
                goMain()
            }
        })
    }

    /**
     * statusType 为 "3" 时，根据风控、广告配置与会员状态跳转开屏广告页、引导页或主页；
     * 其他情况进入主页
     */
    private fun selectGender() {
        adData?.let {
            if (it.statusType == "3") {
                val isNoRisk = App.isNoRisk
                // isFirst is read only for the log line.
                val isFirst = SpUtil.getBoolean(this, "FIRST_LOOK_ADS", false)
                val isShowAd = AppDataManager.isShowFrontAd(false)
                LogUtil.d(TAG, "isNoRisk: $isNoRisk ,isFirst: $isFirst,isShowAd: $isShowAd")
                if (isNoRisk && isShowAd && !App.isVIP) {
                    val intent = Intent(this, SplashAdsActivity::class.java)
                    intent.putExtra("initAllConfigSuccess", initAllConfigSuccess)
                    startActivity(intent)
                } else {
                    // A GUIDANCE count of 0 sends the user to GuidanceActivity1; any other value
                    // goes to MainActivity.
                    val guideCount = SpUtil.getInt(this, "GUIDANCE",0)
                    if (guideCount == 0) {
                        startActivity(Intent(this, GuidanceActivity1::class.java))
                    } else {
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                }
                finish()
            } else {
                // 默认进入主页
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The progress tick, the fallback and the goMain retry runnable are removed here.
        mainHandler.removeCallbacks(updatePBRunnable)
        mainHandler.removeCallbacks(configFallbackRunnable)
        mainHandler.removeCallbacks(goMainRetryRunnable)
    }

    override fun onClick(v: View) {

    }

}
