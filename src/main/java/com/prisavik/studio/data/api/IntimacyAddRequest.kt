package com.prisavik.studio.data.api

/**
 * Body for aiIntimacyAdd. type names the source: "send_message", "reward_video" or
 * "online_duration".
 */
data class IntimacyAddRequest(
    val aiId: String,
    val type: String
)
