package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 邀请活动：已邀请人数、已得心动币、规则说明与奖励档位 */
data class InviteActivityData(
    @SerializedName("invitedCount") val invitedCount: Int = 0,
    @SerializedName("earnedCoin") val earnedCoin: Long = 0,
    @SerializedName("inviteDesc") val inviteDesc: String? = null,
    @SerializedName("tiers") val tiers: List<InviteTierData> = emptyList()
)
