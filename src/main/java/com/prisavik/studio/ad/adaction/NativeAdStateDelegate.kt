/*
 * Reports a feed ad's lifecycle to AdsViewModel.uploadAdBehavior. The holder calls onAdRequest,
 * and the FeedAdListener callbacks then report click, show and close. All uploads from one
 * instance share groupId, triggerPoint, lookAdNum, isPreAd and one adUniqueId. Each callback
 * stamps the AdEcpmInfo it receives in place before passing it on.
 */
package com.prisavik.studio.ad.adaction

import com.cssky.adadapter.listener.FeedAdListener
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

open class NativeAdStateDelegate(
    protected val viewModel: AdsViewModel,
    private val triggerPoint: String,
    private val groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    private val isPreAd: Boolean = false,
    private val lookAdNum: Int = -1
) : FeedAdListener {

    /**
     * This is generated once per delegate, so one instance should serve one feed ad if its events
     * are to stay distinct.
     */
    private val adUniqueId = UUID.randomUUID().toString()
    private val ksRequestId: String = AdIdGenerator.generateIdForKS()

    /**
     * This is not called by the listener. It builds a new AdEcpmInfo tagged with AdType.FEED and
     * Config.feedPlacementID.
     */
    fun onAdRequest() {
        val adEcpmInfo = AdEcpmInfo().apply {
            adUniqueId = this@NativeAdStateDelegate.adUniqueId
            adType = AdType.FEED.code.toString()
            placementId = Config.feedPlacementID
        }
        LogUtil.d("NativeAdStateDelegate", "onAdRequest -> adEcpmInfo: $adEcpmInfo")
        viewModel.uploadAdBehavior(groupId, triggerPoint, AdBehavior.AD_REQUEST.type, App.getInstance().packageName, lookAdNum, isPreAd, adEcpmInfo)
    }

    override fun onAdClick(info: AdEcpmInfo?, transId: String?) {
        // A null info ends the callback with no log and no upload.
        info ?: return
        info.apply {
            adUniqueId = this@NativeAdStateDelegate.adUniqueId
            // A requestId that is null, empty or "0" is overwritten with ksRequestId.
            if (requestId.isNullOrEmpty() || requestId == "0") {
                requestId = ksRequestId
            }
        }
        LogUtil.d("NativeAdStateDelegate", "onAdClick -> adEcpmInfo: $info, transId: $transId")
        viewModel.uploadAdBehavior(groupId, triggerPoint, AdBehavior.AD_CLICK.type, App.getInstance().packageName, lookAdNum, isPreAd, info)
    }

    override fun onAdShow(info: AdEcpmInfo?, transId: String?) {
        info ?: return
        info.apply {
            adUniqueId = this@NativeAdStateDelegate.adUniqueId
            if (requestId.isNullOrEmpty() || requestId == "0") {
                requestId = ksRequestId
            }
        }
        LogUtil.d("NativeAdStateDelegate", "onAdShow -> adEcpmInfo: $info, transId: $transId")
        // The upload is posted to mainHandler and runs 100 ms later with the same info object, so
        // it can follow a click or close reported in between.
        mainHandler.postDelayed({
            viewModel.uploadAdBehavior(groupId, triggerPoint, AdBehavior.AD_SHOW.type, App.getInstance().packageName, lookAdNum, isPreAd, info)
        }, 100)
    }

    override fun onAdClose(info: AdEcpmInfo?, transId: String?) {
        info ?: return
        info.apply {
            adUniqueId = this@NativeAdStateDelegate.adUniqueId
            if (requestId.isNullOrEmpty() || requestId == "0") {
                requestId = ksRequestId
            }
        }
        LogUtil.d("NativeAdStateDelegate", "onClose -> adEcpmInfo: $info, transId: $transId")
        // The close is uploaded immediately, with no delay like the one used for show.
        viewModel.uploadAdBehavior(groupId, triggerPoint, AdBehavior.AD_CLOSE.type, App.getInstance().packageName, lookAdNum, isPreAd, info)
    }

}
