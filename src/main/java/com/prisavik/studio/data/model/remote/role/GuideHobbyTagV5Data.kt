package com.prisavik.studio.data.model.remote.role

import com.google.gson.annotations.SerializedName

/** 引导页兴趣标签 */
data class GuideHobbyTagV5Data(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("tagName") val tagName: String = ""
)
