package com.prisavik.studio.data.api

/**
 * Body for chatTts. msgId ties the audio to the message that asked for it; type is null in the
 * single chat and "2" on the sleep screen.
 */
data class ChatTtsRequest(
    val aiAdConfigId: String,
    val content: String,
    val msgId: String,
    val type: String? = null
)
