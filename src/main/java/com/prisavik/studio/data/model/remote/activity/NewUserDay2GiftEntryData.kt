package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 新人第二天礼包入口；status：WAITING 未到第二天，CLAIMABLE 可领，CLAIMED 已领 */
data class NewUserDay2GiftEntryData(
    @SerializedName("visible") val visible: Boolean = false,
    @SerializedName("status") val status: String? = null,
    @SerializedName("rewardCoin") val rewardCoin: Long = 0
)
