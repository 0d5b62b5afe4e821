package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * One message of a story chat room. role is "user" or "assistant"; for the assistant, roleId and
 * roleName tell which story role spoke.
 */
data class StoryChatHistoryData(
    @SerializedName("id") val id: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("roleId") val roleId: Long? = null,
    @SerializedName("roleName") val roleName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("content") val content: String? = null
)
