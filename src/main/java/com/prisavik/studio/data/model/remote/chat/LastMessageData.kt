package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * One chat record row; aid is the role the chat is with.
 */
data class LastMessageData(
    @SerializedName("aid") val aid: Int = 0
)
