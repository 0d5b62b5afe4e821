package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * A scene chat room from aiChatAdd. recordId is a var: the screens keep the last streamed
 * record's id in it and clear it again.
 */
data class ChatRoomData(
    @SerializedName("id") val id: String? = null,
    @SerializedName("recordId") var recordId: String? = null
)
