package com.prisavik.studio.data.api

/**
 * Body for chatModeGet (chatMode null) and chatModeSave.
 */
data class ChatModeRequest(
    val aiId: Int,
    val chatMode: Int? = null
)
