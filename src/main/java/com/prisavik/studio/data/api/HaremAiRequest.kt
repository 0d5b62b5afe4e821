package com.prisavik.studio.data.api

/** 后宫接口通用请求：角色 id，解锁后的 operationId / resourceId（不需要时为空） */
data class HaremAiRequest(
    val aiId: Int,
    val operationId: String? = null,
    val resourceId: String? = null
)
