package com.prisavik.studio.data.api

/** 装扮目录查询，各筛选项为空即不筛 */
data class CosmeticCatalogQueryRequest(
    val categoryCode: String? = null,
    val gender: String? = null,
    val scopeType: String? = null,
    val aiId: Long? = null
)
