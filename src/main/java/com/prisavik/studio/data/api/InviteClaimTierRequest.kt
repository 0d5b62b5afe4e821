package com.prisavik.studio.data.api

/** 领取邀请档位奖励 */
data class InviteClaimTierRequest(
    val tierId: Long
)
