package com.prisavik.studio.data.api

/** 看完一次转介绍激励视频，transId 为广告的唯一 id */
data class ReferralAdCompletionRequest(
    val transId: String
)
