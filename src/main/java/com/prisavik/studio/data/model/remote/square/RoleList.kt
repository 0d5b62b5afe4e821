package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * One role of a story. The actor fields are vars: the role pickers fill them (actorType "USER"
 * for the user, otherwise an AI) and clear them again.
 */
data class RoleList(
    @SerializedName("roleId") val roleId: Long = 0,
    @SerializedName("actorType") var actorType: String? = null,
    @SerializedName("actorAiId") var actorAiId: Int = 0,
    @SerializedName("actorDisplayName") var actorDisplayName: String? = null,
    @SerializedName("avatarUrl") var avatarUrl: String? = null
)
