package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 转盘上的一个奖品 */
data class LuckyWheelPrizeData(
    @SerializedName("prizeId") val prizeId: Long = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("rewardCoin") val rewardCoin: Long = 0
)
