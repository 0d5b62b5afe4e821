package com.prisavik.studio.data.api

/** 解锁查询：requestId 每次新生成，aiId / resourceId 标识解锁的对象 */
data class V5UnlockQueryRequest(
    val requestId: String,
    val businessCode: String,
    val aiId: Long?,
    val resourceId: String?
)
