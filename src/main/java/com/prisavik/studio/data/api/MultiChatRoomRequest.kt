package com.prisavik.studio.data.api

/** 多人聊天房间 */
data class MultiChatRoomRequest(
    val roomId: String
)
