package com.prisavik.studio.data.model.remote.cpa

import com.google.gson.annotations.SerializedName

/** 领取转介绍任务奖励的结果 */
data class ReferralClaimData(
    @SerializedName("taskCode") val taskCode: String = "",
    @SerializedName("rewardCoin") val rewardCoin: Long = 0
)
