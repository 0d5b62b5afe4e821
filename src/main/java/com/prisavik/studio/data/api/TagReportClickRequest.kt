package com.prisavik.studio.data.api

/** 广场标签点击上报 */
data class TagReportClickRequest(
    val tagId: String
)
