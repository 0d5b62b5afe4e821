package com.prisavik.studio.data.api

/** 播种计划领取：提交记录 id */
data class SeedClaimRequest(
    val submissionId: Long
)
