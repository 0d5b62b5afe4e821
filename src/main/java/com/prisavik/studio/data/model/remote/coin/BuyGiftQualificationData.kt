package com.prisavik.studio.data.model.remote.coin

import com.google.gson.annotations.SerializedName

/** 购币礼包资格 */
data class BuyGiftQualificationData(
    @SerializedName("status") val status: String? = null,
    @SerializedName("expiresAt") val expiresAt: String? = null,
    @SerializedName("buyGiftCoinAmount") val buyGiftCoinAmount: Long = 0
)
