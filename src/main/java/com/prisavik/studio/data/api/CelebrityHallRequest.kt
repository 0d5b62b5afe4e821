package com.prisavik.studio.data.api

/** 名人堂分页；aiName 为空即不按名字筛 */
data class CelebrityHallRequest(
    val pageNo: Int,
    val pageSize: Int,
    val gender: Int,
    val aiName: String
)
