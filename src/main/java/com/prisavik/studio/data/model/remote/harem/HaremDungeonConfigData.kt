package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 限时副本配置：本期剧情 id 与封面 */
data class HaremDungeonConfigData(
    @SerializedName("storyId") val storyId: Long? = null,
    @SerializedName("previewUrl") val previewUrl: String? = null
)
