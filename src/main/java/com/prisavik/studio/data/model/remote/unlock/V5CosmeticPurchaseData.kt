package com.prisavik.studio.data.model.remote.unlock

import com.google.gson.annotations.SerializedName

/** 装扮购买结果 */
data class V5CosmeticPurchaseData(
    @SerializedName("purchaseStatus") val purchaseStatus: String? = null,
    @SerializedName("owned") val owned: Boolean = false
)
