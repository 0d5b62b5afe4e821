package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * The role's reply in the single chat. messageType 2 means the session was refreshed and the
 * history should be reloaded instead of adding a bubble.
 */
data class SingleChatData(
    @SerializedName("recordId") val recordId: Long? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("messageType") val messageType: Int? = null
)
