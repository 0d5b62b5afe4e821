package com.prisavik.studio.data.model.remote.member

import com.google.gson.annotations.SerializedName

/** 新人礼包购买状态 */
data class GiftNewUserPurchaseStatusData(
    @SerializedName("purchasable") val purchasable: Boolean = false,
    @SerializedName("purchasedCount") val purchasedCount: Long = 0
)
