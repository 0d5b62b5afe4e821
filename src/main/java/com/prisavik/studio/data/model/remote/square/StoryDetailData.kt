package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * A story before entering it: its cover (maybe an .mp4), text, roles to fill and whether the
 * user has unlocked it.
 */
data class StoryDetailData(
    @SerializedName("storyName") val storyName: String? = null,
    @SerializedName("coverUrl") val coverUrl: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("unlocked") val unlocked: Boolean = false,
    @SerializedName("roleList") val roleList: MutableList<RoleList> = mutableListOf()
)
