package com.prisavik.studio.data.api

/** 多人聊天发送 */
data class MultiChatSendRequest(
    val roomId: String,
    val content: String,
    val targetRoleId: Long?
)
