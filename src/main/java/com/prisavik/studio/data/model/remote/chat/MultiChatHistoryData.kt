package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * One message of a multi-role chat room. role is "user" or "assistant"; for the assistant,
 * roleId and roleName tell which character spoke.
 */
data class MultiChatHistoryData(
    @SerializedName("id") val id: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("roleId") val roleId: Long? = null,
    @SerializedName("roleName") val roleName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("content") val content: String? = null
)
