// Stand-in for the ad SDK's com.cssky.adadapter.listener.BannerAdListener (no registry serves that
// SDK): the banner callbacks that ad/adaction/BannerAdStateDelegate overrides.
package com.cssky.adadapter.listener

import com.cssky.adadapter.model.AdEcpmInfo

interface BannerAdListener {
    fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?)

    fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?)

    fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?)
}
