package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 一次抽奖的结果：奖品、剩余次数与抽奖后的余额 */
data class LuckyWheelSpinData(
    @SerializedName("prizeId") val prizeId: Long = 0,
    @SerializedName("prizeName") val prizeName: String? = null,
    @SerializedName("rewardCoin") val rewardCoin: Long = 0,
    @SerializedName("remainingSpins") val remainingSpins: Int = 0,
    @SerializedName("totalCoin") val totalCoin: Long = 0
)
