package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 邀请奖励档位；status 为 CLAIMABLE、CLAIMED 或未达成 */
data class InviteTierData(
    @SerializedName("tierId") val tierId: Long = 0,
    @SerializedName("needCount") val needCount: Int = 0,
    @SerializedName("rewardCoin") val rewardCoin: Long = 0,
    @SerializedName("status") val status: String? = null
)
