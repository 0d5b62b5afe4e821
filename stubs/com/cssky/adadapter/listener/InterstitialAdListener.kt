// Stand-in for the ad SDK's com.cssky.adadapter.listener.InterstitialAdListener (no registry serves
// that SDK): the interstitial callbacks that ad/adaction/IntersAdStateDelegate overrides.
package com.cssky.adadapter.listener

import com.cssky.adadapter.model.AdEcpmInfo

interface InterstitialAdListener {
    fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?)

    fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?)

    fun onVideoComplete(adEcpmInfo: AdEcpmInfo?, transId: String?)

    fun onSkippedVideo(adEcpmInfo: AdEcpmInfo?, transId: String?)

    fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?)
}
