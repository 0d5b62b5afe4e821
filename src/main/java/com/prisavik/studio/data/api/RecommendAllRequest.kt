package com.prisavik.studio.data.api

/** 首页精选分页；gender 0 不限，1 女，2 男 */
data class RecommendAllRequest(
    val pageNo: Int,
    val pageSize: Int,
    val gender: Int
)
