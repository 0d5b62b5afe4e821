package com.prisavik.studio.data.api

/**
 * Body for lastMessagePage; pageNo starts at 1.
 */
data class LastMessagePageRequest(
    val pageNo: Int,
    val pageSize: Int
)
