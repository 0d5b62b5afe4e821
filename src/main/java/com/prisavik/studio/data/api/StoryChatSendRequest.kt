package com.prisavik.studio.data.api

/** 剧情聊天发送 */
data class StoryChatSendRequest(
    val roomId: String,
    val content: String,
    val targetRoleId: Long?
)
