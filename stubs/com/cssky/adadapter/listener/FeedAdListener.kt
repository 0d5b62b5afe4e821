// Stand-in for the ad SDK's com.cssky.adadapter.listener.FeedAdListener (no registry serves that
// SDK): the feed (native) ad callbacks that ad/adaction/NativeAdStateDelegate overrides.
package com.cssky.adadapter.listener

import com.cssky.adadapter.model.AdEcpmInfo

interface FeedAdListener {
    fun onAdShow(info: AdEcpmInfo?, transId: String?)

    fun onAdClick(info: AdEcpmInfo?, transId: String?)

    fun onAdClose(info: AdEcpmInfo?, transId: String?)
}
