package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * One chat record row; aid is the role the chat is with, content its last message.
 */
data class LastMessageData(
    @SerializedName("aid") val aid: Int = 0,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("createTime") val createTime: String? = null
)
