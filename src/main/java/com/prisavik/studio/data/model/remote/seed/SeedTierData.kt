package com.prisavik.studio.data.model.remote.seed

import com.google.gson.annotations.SerializedName

/** 播种计划奖励档位；minImages 为至少要传的截图数 */
data class SeedTierData(
    @SerializedName("tierCode") val tierCode: String = "",
    @SerializedName("title") val title: String? = null,
    @SerializedName("rewardCoin") val rewardCoin: Long = 0,
    @SerializedName("minImages") val minImages: Int = 1
)
