package com.prisavik.studio.data.api

/** 领取一个历练阶段的奖励 */
data class AdventureClaimRequest(
    val stageId: Long
)
