package com.prisavik.studio.data.api

/**
 * 私密相册列表
 */
data class PrivateAlbumListRequest(
    val aiId: String
)
