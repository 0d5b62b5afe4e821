package com.prisavik.studio.data.api

/** 课堂视频详情 */
data class ClassroomVideoDetailRequest(
    val id: Long
)
