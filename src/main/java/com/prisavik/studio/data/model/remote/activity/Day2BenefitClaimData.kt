package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 新人第二天福利领取结果：本次所得与领取后的余额 */
data class Day2BenefitClaimData(
    @SerializedName("rewardCoin") val rewardCoin: Long = 0,
    @SerializedName("totalCoin") val totalCoin: Long = 0
)
