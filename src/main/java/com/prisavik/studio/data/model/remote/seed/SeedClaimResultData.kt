package com.prisavik.studio.data.model.remote.seed

import com.google.gson.annotations.SerializedName

/** 播种计划领取结果：本次所得与领取后的余额 */
data class SeedClaimResultData(
    @SerializedName("submissionId") val submissionId: Long = 0,
    @SerializedName("rewardCoin") val rewardCoin: Long = 0,
    @SerializedName("totalCoin") val totalCoin: Long = 0
)
