package com.prisavik.studio.data.api

/**
 * Request body pairing a chat roomId with an optional, nullable targetRoleId.
 */
data class MultiChatInspireRepliesRequest(
    val roomId: String,
    val targetRoleId: Long?
)
