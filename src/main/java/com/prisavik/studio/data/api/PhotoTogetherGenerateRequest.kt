package com.prisavik.studio.data.api

/** 合照生成：requestId 由客户端生成，同一 requestId 只生成一次；aiRoleIds 为合影的角色 */
data class PhotoTogetherGenerateRequest(
    val requestId: String,
    val templateId: Long,
    val aiRoleIds: List<Int>
)
