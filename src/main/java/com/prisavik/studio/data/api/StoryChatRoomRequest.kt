package com.prisavik.studio.data.api

/** 剧情聊天房间 */
data class StoryChatRoomRequest(
    val roomId: String
)
