package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 课堂视频列表项；orientation 为横竖屏，为空时页面按 1 处理 */
data class ClassroomVideoData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("coverUrl") val coverUrl: String? = null,
    @SerializedName("viewCountShow") val viewCountShow: Int = 0,
    @SerializedName("orientation") val orientation: Int? = null
)
