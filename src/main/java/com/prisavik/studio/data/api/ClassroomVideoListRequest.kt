package com.prisavik.studio.data.api

/** 课堂视频列表，categoryId 为空即全部分类 */
data class ClassroomVideoListRequest(
    val categoryId: Long?
)
