/*
 * Reports an interstitial ad's lifecycle to AdsViewModel.uploadAdBehavior and drives the loading
 * dialog and IntersTimer around it. The caller invokes onAdRequest, and the InterstitialAdListener
 * callbacks then report show, click, skip and close. Each callback stamps the received AdEcpmInfo
 * with this instance's adUniqueId and, when its requestId is missing, with ksRequestId. Showing
 * the ad cancels IntersTimer and dismisses loadingDialog. Closing it restarts the timer only when
 * startTimer is true.
 */
package com.prisavik.studio.ad.adaction

import android.app.Dialog

import com.cssky.adadapter.listener.InterstitialAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdBehavior
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.Config
import com.prisavik.studio.ad.IntersTimer
import com.prisavik.studio.common.enum_.AdType
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.mainHandler
import com.prisavik.studio.viewmodel.ads.AdsViewModel

import java.util.UUID

open class IntersAdStateDelegate(
    protected val viewModel: AdsViewModel,
    private val triggerPoint: String,
    private val isPreAd: Boolean = false,
    private val lookAdNum: Int = 0,
    private val loadingDialog: Dialog? = null,
    private val startTimer: Boolean = false,
) : InterstitialAdListener {

    private val TAG = "IntersAdStateDelegate"

    /**
     * Protected so subclasses can read it. There is one value per instance, shared by every event
     * the instance uploads.
     */
    protected val adUniqueId = UUID.randomUUID().toString()

    private val ksRequestId: String = AdIdGenerator.generateIdForKS()

    /**
     * Nothing in the listener calls this, so the holder must call it to have the request recorded.
     * It uses AdType.INTERSTITIAL and Config.insertAdId.
     */
    fun onAdRequest() {
        val adEcpmInfo = AdEcpmInfo().apply {
            this.adUniqueId = this@IntersAdStateDelegate.adUniqueId
            this.adType = AdType.INTERSTITIAL.code.toString()
            this.placementId = Config.insertAdId
        }
        LogUtil.d(TAG, "onAdRequest -> adEcpmInfo: $adEcpmInfo")
        // Unlike the banner and feed delegates, every upload here passes an empty string as
        // groupId. lookAdNum defaults to 0 rather than -1.
        viewModel.uploadAdBehavior(
            "",
            triggerPoint,
            AdBehavior.AD_REQUEST.type,
            App.getInstance().packageName,
            lookAdNum,
            isPreAd,
            adEcpmInfo
        )
    }

    override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        adEcpmInfo ?: return
        // This runs only after the null check, so a null show leaves the timer running and the
        // loading dialog open.
        IntersTimer.cancel()
        adEcpmInfo.apply {
            adUniqueId = this@IntersAdStateDelegate.adUniqueId
            // A null, empty or "0" requestId falls back to ksRequestId, the same for all of this
            // instance's events.
            if (requestId.isNullOrEmpty() || requestId == "0") {
                requestId = ksRequestId
            }
        }
        LogUtil.d(TAG, "onAdShow -> adEcpmInfo: $adEcpmInfo, transId: $transId")

        // The dialog is dismissed at once, while the show upload waits 100 ms on mainHandler and
        // sends the same mutated object.
        loadingDialog?.dismiss()
        mainHandler.postDelayed({
            viewModel.uploadAdBehavior("", triggerPoint, AdBehavior.AD_SHOW.type, App.getInstance().packageName, lookAdNum, isPreAd, adEcpmInfo)
        }, 100)
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        adEcpmInfo ?: return
        adEcpmInfo.apply {
            adUniqueId = this@IntersAdStateDelegate.adUniqueId
            if (requestId.isNullOrEmpty() || requestId == "0") {
                requestId = ksRequestId
            }
        }
        LogUtil.d(TAG, "onAdClick -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        viewModel.uploadAdBehavior("", triggerPoint, AdBehavior.AD_CLICK.type, App.getInstance().packageName, lookAdNum, isPreAd, adEcpmInfo)
    }

    override fun onVideoComplete(adEcpmInfo: AdEcpmInfo?, transId: String?) {

    }

    /**
     * A skip is uploaded as AD_SKIP, with the same stamping and null handling as the other events.
     */
    override fun onSkippedVideo(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        adEcpmInfo ?: return
        adEcpmInfo.apply {
            adUniqueId = this@IntersAdStateDelegate.adUniqueId
            if (requestId.isNullOrEmpty() || requestId == "0") {
                requestId = ksRequestId
            }
        }
        LogUtil.d(TAG, "onSkippedVideo -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        viewModel.uploadAdBehavior("", triggerPoint, AdBehavior.AD_SKIP.type, App.getInstance().packageName, lookAdNum, isPreAd, adEcpmInfo)
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        adEcpmInfo ?: return
        adEcpmInfo.apply {
            adUniqueId = this@IntersAdStateDelegate.adUniqueId
            if (requestId.isNullOrEmpty() || requestId == "0") {
                requestId = ksRequestId
            }
        }
        LogUtil.d(TAG, "onAdClose -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        viewModel.uploadAdBehavior("", triggerPoint, AdBehavior.AD_CLOSE.type, App.getInstance().packageName, lookAdNum, isPreAd, adEcpmInfo)
        // The restart comes after the close upload. With startTimer false, the timer stays
        // cancelled from onAdShow.
        if (startTimer) {
            IntersTimer.start()
        }
    }
}
