// Stand-in for the ad SDK's com.cssky.adadapter.listener.RewardAdListener (no registry serves that
// SDK): the reward video callbacks that ad/adaction/RewardAdStateDelegate overrides.
package com.cssky.adadapter.listener

import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo

interface RewardAdListener {
    fun onAdLoadError(errorCode: Int, errorMsg: String)

    fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?)

    fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?)

    fun onSkippedVideo(adEcpmInfo: AdEcpmInfo?, transId: String?)

    /**
     * isRewardValid tells whether the reward was verified; rewardType and extraInfo say what kind.
     */
    fun onReward(
        adEcpmInfo: AdEcpmInfo?,
        transId: String?,
        isRewardValid: Boolean,
        rewardType: Int,
        extraInfo: Bundle?
    )

    fun onVideoError(adEcpmInfo: AdEcpmInfo?, transId: String?)

    fun onVideoComplete(adEcpmInfo: AdEcpmInfo?, transId: String?)

    fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?)
}
