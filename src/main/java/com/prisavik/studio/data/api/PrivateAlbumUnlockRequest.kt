package com.prisavik.studio.data.api

/**
 * 解锁私密相册中的一张，operationId 为 v5 解锁的凭证
 */
data class PrivateAlbumUnlockRequest(
    val aiId: Int,
    val albumId: Int?,
    val operationId: String
)
