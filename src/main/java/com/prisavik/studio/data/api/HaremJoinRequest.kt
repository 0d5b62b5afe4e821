package com.prisavik.studio.data.api

/** 加入后宫（检查时只带 aiId）；operationId / resourceId 来自入宫解锁 */
data class HaremJoinRequest(
    val aiId: String,
    val operationId: String? = null,
    val resourceId: String? = null
)
