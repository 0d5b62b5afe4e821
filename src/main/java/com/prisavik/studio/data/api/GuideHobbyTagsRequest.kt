package com.prisavik.studio.data.api

/** gender：1 男，2 女 */
data class GuideHobbyTagsRequest(
    val gender: Int
)
