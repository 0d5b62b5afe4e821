package com.prisavik.studio.data.api

/**
 * Body for aiChatDetail: the chat room id whose remaining turns are asked for.
 */
data class ChatDetailRequest(
    val chatId: String
)
