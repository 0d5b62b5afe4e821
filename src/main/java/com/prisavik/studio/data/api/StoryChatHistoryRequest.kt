package com.prisavik.studio.data.api

/** 剧情聊天历史 */
data class StoryChatHistoryRequest(
    val roomId: String,
    val limit: Int
)
