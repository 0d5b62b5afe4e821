package com.prisavik.studio.data.api

/** 角色配置分页（排行榜）；category 为入口（空为总榜，"featured" 精选） */
data class AiAdConfigPageRequest(
    val pageNo: Int,
    val pageSize: Int,
    val gender: Int?,
    val category: String?
)
