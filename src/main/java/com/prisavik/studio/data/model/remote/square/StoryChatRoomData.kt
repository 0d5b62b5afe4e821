package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * A story chat room: its story and the roles bound to it.
 */
data class StoryChatRoomData(
    @SerializedName("roomId") val roomId: Int = 0,
    @SerializedName("storyId") val storyId: Long = 0,
    @SerializedName("storyName") val storyName: String? = null,
    @SerializedName("coverUrl") val coverUrl: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("roleList") val roleList: MutableList<RoleList> = mutableListOf()
)
