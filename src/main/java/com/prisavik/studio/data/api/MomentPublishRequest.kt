package com.prisavik.studio.data.api

/**
 * 发布朋友圈动态；operationId / resourceId 为发布解锁的凭证
 */
data class MomentPublishRequest(
    val content: String,
    val imageUrl: String?,
    val operationId: String,
    val resourceId: String
)
