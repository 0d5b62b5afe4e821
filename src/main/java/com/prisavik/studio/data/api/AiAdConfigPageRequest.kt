package com.prisavik.studio.data.api

/** 角色配置分页；category 为空即不分类（"featured" 精选） */
data class AiAdConfigPageRequest(
    val current: Int,
    val size: Int,
    val gender: Int?,
    val category: String?
)
