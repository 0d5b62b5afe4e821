package com.prisavik.studio.data.model.remote.cosmetic

import com.google.gson.annotations.SerializedName

/** 装扮购买结果；replayed 为 true 表示该 requestId 已处理过，未再扣币 */
data class CosmeticPurchaseData(
    @SerializedName("cosmeticCode") val cosmeticCode: String? = null,
    @SerializedName("requestId") val requestId: String? = null,
    @SerializedName("costCoin") val costCoin: Long = 0,
    @SerializedName("totalCoin") val totalCoin: Long = 0,
    @SerializedName("replayed") val replayed: Boolean = false
)
