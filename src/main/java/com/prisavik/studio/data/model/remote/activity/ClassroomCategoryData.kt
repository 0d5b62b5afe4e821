package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 课堂视频分类 */
data class ClassroomCategoryData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("name") val name: String? = null
)
