package com.prisavik.studio.data.api

/** 关键词搜索；category 为 SearchCategory 的名字 */
data class SearchQueryRequest(
    val keyword: String,
    val category: String,
    val pageNo: Int,
    val pageSize: Int,
    val gender: Int
)
