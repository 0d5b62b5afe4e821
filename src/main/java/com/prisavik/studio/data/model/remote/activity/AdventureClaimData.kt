package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 领取历练阶段奖励的结果 */
data class AdventureClaimData(
    @SerializedName("stageId") val stageId: Long = 0,
    @SerializedName("rewardCoin") val rewardCoin: Long = 0
)
