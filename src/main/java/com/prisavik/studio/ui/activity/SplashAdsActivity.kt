/*
 * Hosts a splash ad screen that shows a SplashFragment, answers its callbacks and then moves the
 * user on to the guidance or main screen. If the intent says configuration already succeeded,
 * initData builds the fragment from the stored ad data at once. Otherwise it starts the ad SDK and
 * waits for allConfigResult, which onResume keeps requesting. That result builds the fragment and
 * starts a login chain: a missing token leads to login, and a stored token is validated first.
 * Both a valid token and a finished login run the same four startup requests.
 */
package com.prisavik.studio.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.text.TextUtils
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.cssky.adadapter.model.AdEcpmInfo
import com.cssky.splash.data.SplashAdData
import com.cssky.splash.fragment.SplashFragment
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.Config
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.common.utils.mainHandler
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.ad.AdData
import com.prisavik.studio.databinding.ActivitySplashAdsBinding
import com.prisavik.studio.viewmodel.SplashViewModel
import android.os.Bundle

class SplashAdsActivity : BaseActivity<ActivitySplashAdsBinding, SplashViewModel>() {

    private
    val TAG = "SplashAdsActivity"

    /**
     * Starts from the intent extra and turns true only in the allConfigResult observer; while it
     * is false, onResume asks for the configuration again on every resume.
     */
    private var initAllConfigSuccess = false

    /**
     * Read once when the activity is constructed, then replaced by the advertisement block of each
     * config result.
     */
    private var adData: AdData? = AppDataManager.getAdData()
    /**
     * Defaults to "0" and is set from sys.ad.id in the config result; handleLogin sends it to
     * login.
     */
    private var adId: String? = "0"

    /**
     * Created either in initData's configured branch or in the config observer; the reward
     * callbacks, onResume and onDestroy all reach it null-safely.
     */
    var  splashFragment: SplashFragment? = null

    /**
     * Assigned at the start of initData, and the config observer reads it, so initData must run
     * before any config result arrives.
     */
    private lateinit var splashListener: SplashFragment.SplashEventListener


    //请求广告加载广告接口id
    private val adGroupId =  AdIdGenerator.generateIdForAdGroupId()

    /**
     * Fetched on first use, which is the first rewarded video shown.
     */
    private val adsViewModel by lazy {
        App.getAdsViewModel()
    }

    override fun getViewBinding(): ActivitySplashAdsBinding {
        return ActivitySplashAdsBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<SplashViewModel> {
        return SplashViewModel::class.java
    }

    override fun initData() {
        setupWindowInsetsForTopBar()
        // A missing extra counts as false, which sends startup through the SDK-init path.
        initAllConfigSuccess = intent.getBooleanExtra("initAllConfigSuccess",false)
         splashListener = object : SplashFragment.SplashEventListener{
             /**
              * 下载
              */
             override fun jumpUrl() {
                 // The floating button callback only records a behavior event; no navigation
                 // happens here.
                 getViewModel().behaviorAdd(trigger = BehaviorTrigger.AI_CLICK_FLOAT_BTN.value,
                     type = "other",
                     aiId = "userClick",
                     aiName = "前置广告页",
                     btName = "点击前置广告悬浮按钮",
                     buttonName = "点击前置广告悬浮按钮",
                     userInteractionName = "",
                     pageName = "启动页",
                     pageParam = "")
             }

             /**
              * 加载图片
              * @param img 图片控件
              * @param url 图片地址
              */
             override fun loadImg(img: ImageView, url: String?) {
                 // Splash images go through the dedicated splash loader, while loadImg2 uses the
                 // general image loader.
                 GlideUtil.loadSplashImage(this@SplashAdsActivity,url,img)
             }

             override fun loadImg2(img: ImageView, url: String?) {
                 GlideUtil.loadImage(this@SplashAdsActivity,url,img)
             }

             /**
              * 弹窗观看广告
              */
             override fun showReward(hasLookAdNum: Int) {
                // The fragment passes how many ads were already watched; the reward delegate
                // receives that count plus one.
                showRewardedVideoAd(hasLookAdNum)
             }

             /**
              * 完成广告
              */
             override fun complete() {
                 // Marks the first viewing, then raises the stored view count, for example from 2
                 // to 3.
                 SpUtil.putBoolean(this@SplashAdsActivity, "FIRST_LOOK_ADS", true)
                 val i = SpUtil.getInt(this@SplashAdsActivity, "KEY_USER_LOOK_COUNT",0)
                 SpUtil.putInt(this@SplashAdsActivity,"KEY_USER_LOOK_COUNT",i+1)
                 // GUIDANCE defaults to 0 when unset, so a first run goes to the guidance screen
                 // and any other stored value goes to the main screen.
                 if(SpUtil.getInt(this@SplashAdsActivity,"GUIDANCE",0)==0){
                     startActivity(Intent(this@SplashAdsActivity, GuidanceActivity1::class.java))
                 }else{
                     startActivity(Intent(this@SplashAdsActivity, MainActivity::class.java))
                 }
                 // Finishing here takes the splash screen off the back stack once the next screen
                 // is started.
                 finish()
             }

             override fun setImg(img: ImageView) {
             }

             override fun showToast(msg: String) {
                 ToastUtil.showMessage(msg)
             }
         }

        // Without configuration the fragment is not built here; preLoad is posted to the main
        // thread from the SDK-init callback, and the fragment waits for allConfigResult.
        if(!initAllConfigSuccess){
            App.getInstance().initADSDK{
                LogUtil.d(TAG,"adSdk init success...")
                mainHandler.post {
                    preLoad()
                }

            }
        }else{
            //预加载广告
            preLoad()

            // Falls back to 3 ads and a 500 ms button cooldown. isMinor is true only when the
            // field equals "0"; a null adData or field gives false.
            val splashAdData = SplashAdData(
                numberOfAds = adData?.numberOfAds ?: 3,
                imageJson = adData?.imageJson,
                progressImageJson = adData?.progressImageJson,
                imageAdCountJson = adData?.imageAdCountJson,
                titleOfAds = adData?.titleOfAds,
                isMinor = adData?.isMinor.equals("0"),
                buttonCooldown = adData?.buttonCooldown ?: 500L,
                floatingBallTitle = adData?.floatingTrafficDownloadUrl,
                floatingBallImageUrl = adData?.floatingTrafficIcon,
                floatingBallBtnText = adData?.adultPromptText
            )

            splashFragment = SplashFragment.newInstance(splashAdData,true)
            splashFragment?.setSplashEventListener(splashListener)
            switchFragment(splashFragment)
        }


        // Logged on every initData, whichever branch ran above.
        getViewModel().behaviorAdd(trigger = BehaviorTrigger.AI_ADS_DIALOG_SHOW.value,
            type = "other",
            aiId = "userInto",
            aiName = "前置广告页",
            btName = "弹出前置广告",
            buttonName = "",
            userInteractionName =  "",
            pageName = "首页",
            pageParam = "")
    }

    override fun initObserver() {
        super.initObserver()
        //配置结果监听
        getViewModel().allConfigResult.observe(this) {
            // Each config result marks configuration as done, so later resumes no longer reload
            // it.
            LogUtil.d(TAG, "systemInfoResult: $it")
            initAllConfigSuccess = true
            // The global ad config is updated only when sys.ad is present.
            it.sys?.ad?.let { ad -> Config.setAdConfig(ad) }
            adData = it.advertisement
            adId = it?.sys?.ad?.id ?: "0"

            // Stores the LOOK_ADS flag as 1 before the fragment is shown.
            SpUtil.putInt(this,"LOOK_ADS",1)
            // Uses the same field mapping and defaults as the configured branch in initData.
            val splashAdData = SplashAdData(
                numberOfAds = adData?.numberOfAds ?: 3,
                imageJson = adData?.imageJson,
                progressImageJson = adData?.progressImageJson,
                imageAdCountJson = adData?.imageAdCountJson,
                titleOfAds = adData?.titleOfAds,
                isMinor = adData?.isMinor.equals("0"),
                buttonCooldown = adData?.buttonCooldown ?: 500L,
                floatingBallTitle = adData?.floatingTrafficDownloadUrl,
                floatingBallImageUrl = adData?.floatingTrafficIcon,
                floatingBallBtnText = adData?.adultPromptText
            )

            splashFragment = SplashFragment.newInstance(splashAdData,true)
            splashFragment?.setSplashEventListener(splashListener)
            switchFragment(splashFragment)

            //判断
            val token = SpUtil.getString(this,"TOKEN")
            LogUtil.d(TAG,"token empty: ${TextUtils.isEmpty(token)}")
            // TextUtils.isEmpty treats both null and "" as empty, so either one goes straight to
            // login without validation.
            if (TextUtils.isEmpty(token)) {
                //初始化去登陆
                handleLogin()
            }else{
                getViewModel().loginValid()
            }
        }

        getViewModel().loginValidResult.observe(this) {
            LogUtil.d(TAG, "loginValidResult: $it")
            // Only an invalid token forces a new login; a valid one continues with the startup
            // requests.
            if(!it.valid){
                //初始化去登陆
                handleLogin()
            }else{
                // These are the same four startup requests that the login observer sends.
                getViewModel().openApp()
                getViewModel().unlockConfigGetAll()
                getViewModel().getAiIntimacy()
                getViewModel().findUserInfo()
            }
        }

        // Runs the startup requests whenever a login result is emitted, without looking at its
        // contents.
        getViewModel().loginResult.observe(this) {
            LogUtil.d(TAG, "loginResult: $it")
            getViewModel().openApp()
            getViewModel().unlockConfigGetAll()
            getViewModel().getAiIntimacy()
            getViewModel().findUserInfo()
        }


        // Only logs the user info and the risk flag.
        getViewModel().userInfoResult.observe(this) {
            LogUtil.d(TAG, "userInfoResult: $it")

            LogUtil.d(TAG, "isNoRisk : ${App.isNoRisk()}")
        }

        getViewModel().openAppResult.observe(this) {
            LogUtil.d(TAG, "openAppResult: $it")

            // Recorded once the open-app request answers, with the start page as the page name.
            getViewModel().behaviorAdd(trigger = BehaviorTrigger.AI_ADS_DIALOG_SHOW.value,
                type = "other",
                aiId = "userInto",
                aiName = "广告页",
                btName = "ad-广告",
                buttonName = "",
                userInteractionName =  "",
                pageName = "启动页",
                pageParam = "")
        }

    }

    /**
     * Logs in only when loadBoxId delivers a non-null value; a null value skips login, and a null
     * adId is sent as "0".
     */
    @SuppressLint("CheckResult")
    private fun handleLogin(){
        loadBoxId {
            it?.let {
                getViewModel().login(adId ?: "0")
            }
        }
    }


    /**
     * 显示激励视频广告
     */
    private fun showRewardedVideoAd(hasLookAdNum: Int) {
        // The dialog is shown before the request and handed to the delegate together with the ad
        // group id made for this activity.
        showLoadingDialog()
        AdShowManager.showRewardAd(this, object : RewardAdStateDelegate(
            viewModel = adsViewModel,
            triggerPoint = AdTrigger.AI_FIRST_REWARDED.value,
            groupId =  adGroupId,
            isPreAd = true,
            lookAdNum = hasLookAdNum +1,
            loadingDialog = loadingDialog
        ) {
            // Belongs to each ad shown; it starts false and turns true only on a valid reward.
            var isComplete = false

            override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                super.onAdClose(adEcpmInfo, transId)
                // Closing always clears the fragment callback, but the watched count only goes up
                // when a valid reward came before the close.
                splashFragment?.removeCallback()
                if(isComplete){
                    splashFragment?.addNum()
                }
            }

            override fun onReward(
                adEcpmInfo: AdEcpmInfo?,
                transId: String?,
                isRewardValid: Boolean,
                rewardType: Int,
                extraInfo: Bundle?
            ) {
                super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
               // An invalid reward leaves isComplete false, so closing that ad adds nothing.
               if(isRewardValid){
                   isComplete = true
               }
            }
        }, false)
    }

    /**
     * 切换
     */
    private fun switchFragment(targetFragment: Fragment?) {
        // 1. 直接操作当前fragment管理器
        supportFragmentManager.beginTransaction().apply {
            // 2. 添加到容器
            add(R.id.frame_layout, targetFragment!!)
            // 3. 提交事务
            commit()
        }
    }

    /**
     * 预加载
     */
    private fun preLoad(){
        // Preloads the rewarded video now and the interstitial 300 ms later on the main handler.
        AdShowManager.preRewardAd(this)//预加载激励视频广告
        mainHandler.postDelayed({
            AdShowManager.preIntersAd(this)//预加载插屏广告
        },300)
    }

    override fun onResume() {
        super.onResume()
        LogUtil.d(TAG, "onResume")
        // Until a config result arrives, every resume requests it again; the fragment is then told
        // to refresh after a return from the background.
        if(!initAllConfigSuccess){
            //重新获取新配置
            getViewModel().loadAllConfiguration()
        }
        //切换后台后
        splashFragment?.updata()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the fragment's callback when the activity is destroyed.
        splashFragment?.removeCallback()
    }


}
