package com.prisavik.studio.data.api

/** 领取转介绍任务奖励 */
data class ReferralClaimRequest(
    val taskCode: String
)
