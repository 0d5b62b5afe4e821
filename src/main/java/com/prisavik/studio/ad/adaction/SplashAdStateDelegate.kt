/*
 * Listens to one splash ad and reports its request, show, click and close through
 * AdsViewModel.uploadAdBehavior, all under the same groupId, triggerPoint, lookAdNum and isPreAd.
 * The owner calls onAdRequest, which builds its own AdEcpmInfo with type SPLASH and
 * Config.splashAdId. The SDK callbacks instead stamp the info they receive with this instance's
 * adUniqueId, and with ksRequestId when its requestId is null, empty or "0". Load success, load
 * failure and show failure produce no report, and no dialog, timer or reward state is kept.
 */
package com.prisavik.studio.ad.adaction

import com.cssky.adadapter.listener.SplashAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdBehavior
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.Config
import com.prisavik.studio.common.enum_.AdType
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.mainHandler
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import java.util.UUID

open class SplashAdStateDelegate(
    protected val viewModel: AdsViewModel,
    private val triggerPoint: String,
    private val groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    private val isPreAd: Boolean = false,
    private val lookAdNum: Int = -1,
) : SplashAdListener {
    /**
     * Both ids are fixed for the life of the instance, so every report it sends shares them.
     */
    private val adUniqueId = UUID.randomUUID().toString()
    private val ksRequestId = AdIdGenerator.generateIdForKS()

    fun onAdRequest() {
        val adEcpmInfo = AdEcpmInfo().apply {
            this.adUniqueId = this@SplashAdStateDelegate.adUniqueId
            this.adType = AdType.SPLASH.code.toString()
            this.placementId = Config.splashAdId
        }
        LogUtil.d("SplashAdStateDelegate","onAdRequest -> adEcpmInfo: $adEcpmInfo")
        viewModel.uploadAdBehavior(
            groupId,
            triggerPoint,
            AdBehavior.AD_REQUEST.type,
            App.instance.packageName,
            lookAdNum,
            isPreAd,
            adEcpmInfo,
        )
    }

    /**
     * Empty: neither load outcome is reported.
     */
    override fun onLoadSuccess(adEcpmInfo: AdEcpmInfo?) {
    }

    override fun onLoadFail(errMsg: String) {
    }

    /**
     * A null info means no show report. Otherwise the upload is posted 100 ms later on
     * mainHandler, holding the same adEcpmInfo object.
     */
    override fun onShowSuccess(adEcpmInfo: AdEcpmInfo?) {
        if (adEcpmInfo == null) return
        adEcpmInfo.adUniqueId = adUniqueId
        if (adEcpmInfo.requestId.isNullOrEmpty() || adEcpmInfo.requestId == "0") {
            adEcpmInfo.requestId = ksRequestId
        }
        LogUtil.d("SplashAdStateDelegate","showSuccess -> adEcpmInfo: $adEcpmInfo")
        mainHandler.postDelayed({
            viewModel.uploadAdBehavior(
                groupId,
                triggerPoint,
                AdBehavior.AD_SHOW.type,
                App.instance.packageName,
                lookAdNum,
                isPreAd,
                adEcpmInfo
            )
        }, 100)
    }

    /**
     * Empty: a failed show sends no report and leaves the request without a matching show.
     */
    override fun onShowFail(errMsg: String) {
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?) {
        if (adEcpmInfo == null) return
        adEcpmInfo.adUniqueId = adUniqueId
        if (adEcpmInfo.requestId.isNullOrEmpty() || adEcpmInfo.requestId == "0") {
            adEcpmInfo.requestId = ksRequestId
        }
        LogUtil.d("SplashAdStateDelegate","clickAd -> adEcpmInfo: $adEcpmInfo")
        viewModel.uploadAdBehavior(
            groupId,
            triggerPoint,
            AdBehavior.AD_CLICK.type,
            App.instance.packageName,
            lookAdNum,
            isPreAd,
            adEcpmInfo
        )
    }

    /**
     * closeType is ignored; every close with non-null info is reported as AD_CLOSE, whatever the
     * reason.
     */
    override fun onAdClose(closeType: Int, adEcpmInfo: AdEcpmInfo?) {
        if (adEcpmInfo == null) return
        adEcpmInfo.adUniqueId = adUniqueId
        if (adEcpmInfo.requestId.isNullOrEmpty() || adEcpmInfo.requestId == "0") {
            adEcpmInfo.requestId = ksRequestId
        }
        LogUtil.d("SplashAdStateDelegate","adClose -> adEcpmInfo: $adEcpmInfo")
        viewModel.uploadAdBehavior(
            groupId,
            triggerPoint,
            AdBehavior.AD_CLOSE.type,
            App.instance.packageName,
            lookAdNum,
            isPreAd,
            adEcpmInfo
        )
    }
}
