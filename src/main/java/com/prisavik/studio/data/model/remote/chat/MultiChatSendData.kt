package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * What a send in a multi-role or story room returns: the characters' replies, in order.
 */
data class MultiChatSendData(
    @SerializedName("replies") val replies: List<MultiChatHistoryData> = emptyList()
)
