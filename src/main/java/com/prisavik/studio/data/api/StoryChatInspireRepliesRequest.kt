/*
 * Request body pairing a chat roomId with an optional, nullable targetRoleId.
 */
package com.prisavik.studio.data.api

data class StoryChatInspireRepliesRequest(
    val roomId: String,
    val targetRoleId: Long?
)
