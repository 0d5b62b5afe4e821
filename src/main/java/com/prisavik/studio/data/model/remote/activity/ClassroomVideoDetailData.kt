package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 课堂视频详情：播放地址与横竖屏 */
data class ClassroomVideoDetailData(
    @SerializedName("videoUrl") val videoUrl: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("orientation") val orientation: Int? = null
)
