package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * 流式聊天结束时的记录：完整回复、记录 id、聊天 id
 */
data class ChatFinalRecordData(
    @SerializedName("content") val content: String? = null,
    @SerializedName("recordId") val recordId: String? = null,
    @SerializedName("chatId") val chatId: String? = null
)
