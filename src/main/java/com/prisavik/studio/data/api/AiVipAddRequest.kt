package com.prisavik.studio.data.api

/** 领取看视频攒够的会员 */
data class AiVipAddRequest(
    val memberType: String
)
