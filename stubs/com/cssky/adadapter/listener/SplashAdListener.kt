// Stand-in for the ad SDK's com.cssky.adadapter.listener.SplashAdListener (no registry serves that
// SDK): the splash callbacks that ad/adaction/SplashAdStateDelegate overrides.
package com.cssky.adadapter.listener

import com.cssky.adadapter.model.AdEcpmInfo

interface SplashAdListener {
    fun onLoadSuccess(adEcpmInfo: AdEcpmInfo?)

    fun onLoadFail(errMsg: String)

    fun onShowSuccess(adEcpmInfo: AdEcpmInfo?)

    fun onShowFail(errMsg: String)

    fun onAdClick(adEcpmInfo: AdEcpmInfo?)

    /**
     * closeType says why the splash ended; see AdSdk for the values it uses.
     */
    fun onAdClose(closeType: Int, adEcpmInfo: AdEcpmInfo?)
}
