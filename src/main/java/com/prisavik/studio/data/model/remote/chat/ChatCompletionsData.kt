package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * 流式聊天的完整回复
 */
data class ChatCompletionsData(
    @SerializedName("content") val content: String? = null
)
