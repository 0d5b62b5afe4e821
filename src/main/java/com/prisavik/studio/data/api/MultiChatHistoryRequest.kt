package com.prisavik.studio.data.api

/** 多人聊天历史 */
data class MultiChatHistoryRequest(
    val roomId: String,
    val limit: Int
)
