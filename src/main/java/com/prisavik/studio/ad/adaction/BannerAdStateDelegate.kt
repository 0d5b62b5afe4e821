/*
 * Reports a banner ad's lifecycle to AdsViewModel.uploadAdBehavior. The caller invokes onAdRequest
 * itself, and the BannerAdListener callbacks then report click, show and close. Every upload from
 * one instance carries the same groupId, triggerPoint, lookAdNum, isPreAd and adUniqueId, so the
 * events of one banner can be matched up. Each callback stamps the AdEcpmInfo it receives in place
 * before sending it.
 */
package com.prisavik.studio.ad.adaction

import com.cssky.adadapter.listener.BannerAdListener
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

open class BannerAdStateDelegate(
    protected val viewModel: AdsViewModel,
    private val triggerPoint: String,
    private val groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    private val isPreAd: Boolean = false,
    private val lookAdNum: Int = -1
) : BannerAdListener {

    /**
     * This is fixed for the life of the delegate, so reusing one instance for a second banner
     * would tag both banners with the same id.
     */
    private val adUniqueId = UUID.randomUUID().toString()
    private val ksRequestId: String = AdIdGenerator.generateIdForKS()

    /**
     * This is not a listener callback, so the request is reported only if the holder calls it. It
     * builds a fresh AdEcpmInfo because no SDK data exists yet.
     */
    fun onAdRequest() {
        val adEcpmInfo = AdEcpmInfo().apply {
            this.adUniqueId = this@BannerAdStateDelegate.adUniqueId
            this.adType = AdType.BANNER.code.toString()
            this.placementId = Config.bannerAdId
        }
        LogUtil.d("BannerAdStateDelegate", "onAdRequest -> adEcpmInfo: $adEcpmInfo")
        viewModel.uploadAdBehavior(groupId, triggerPoint, AdBehavior.AD_REQUEST.type, App.getInstance().packageName, lookAdNum, isPreAd, adEcpmInfo)
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        // A null info drops the event, so nothing is logged or uploaded.
        adEcpmInfo ?: return
        LogUtil.d("BannerAdStateDelegate", "onAdClick -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        adEcpmInfo.apply {
            adUniqueId = this@BannerAdStateDelegate.adUniqueId
            // A requestId that is null, empty or "0" is replaced by ksRequestId, which is the same
            // for every event of this instance.
            if (requestId.isNullOrEmpty() || requestId == "0") {
                requestId = ksRequestId
            }
        }
        viewModel.uploadAdBehavior(groupId, triggerPoint, AdBehavior.AD_CLICK.type, App.getInstance().packageName, lookAdNum, isPreAd, adEcpmInfo)
    }

    override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        adEcpmInfo ?: return
        LogUtil.d("BannerAdStateDelegate", "onAdShow -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        adEcpmInfo.apply {
            adUniqueId = this@BannerAdStateDelegate.adUniqueId
            if (requestId.isNullOrEmpty() || requestId == "0") {
                requestId = ksRequestId
            }
        }
        // The show upload runs on mainHandler 100 ms after this callback returns. A click or close
        // sent in that window can therefore arrive first.
        mainHandler.postDelayed({
            viewModel.uploadAdBehavior(groupId, triggerPoint, AdBehavior.AD_SHOW.type, App.getInstance().packageName, lookAdNum, isPreAd, adEcpmInfo)
        }, 100)
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        adEcpmInfo ?: return
        LogUtil.d("BannerAdStateDelegate", "onAdClose -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        adEcpmInfo.apply {
            adUniqueId = this@BannerAdStateDelegate.adUniqueId
            if (requestId.isNullOrEmpty() || requestId == "0") {
                requestId = ksRequestId
            }
        }
        viewModel.uploadAdBehavior(groupId, triggerPoint, AdBehavior.AD_CLOSE.type, App.getInstance().packageName, lookAdNum, isPreAd, adEcpmInfo)
    }
}
