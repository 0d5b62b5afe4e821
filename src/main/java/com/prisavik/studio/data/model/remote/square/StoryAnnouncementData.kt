package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * The story marquee text; a non-empty jumpType makes it clickable.
 */
data class StoryAnnouncementData(
    @SerializedName("content") val content: String? = null,
    @SerializedName("jumpType") val jumpType: String? = null
)
