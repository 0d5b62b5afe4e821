package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 幸运转盘：奖品与今日剩余次数 */
data class LuckyWheelData(
    @SerializedName("prizes") val prizes: List<LuckyWheelPrizeData> = emptyList(),
    @SerializedName("remainingSpins") val remainingSpins: Int = 0
)
