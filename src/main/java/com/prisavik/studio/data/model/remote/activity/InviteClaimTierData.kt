package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 领取邀请档位奖励的结果 */
data class InviteClaimTierData(
    @SerializedName("alreadyClaimed") val alreadyClaimed: Boolean = false,
    @SerializedName("rewardCoin") val rewardCoin: Long = 0
)
