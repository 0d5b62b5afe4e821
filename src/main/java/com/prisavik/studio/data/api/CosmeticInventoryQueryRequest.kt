package com.prisavik.studio.data.api

/** 已拥有装扮查询，categoryCode 为空即全部 */
data class CosmeticInventoryQueryRequest(
    val categoryCode: String? = null
)
