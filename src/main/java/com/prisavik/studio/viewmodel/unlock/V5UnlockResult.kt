package com.prisavik.studio.viewmodel.unlock

/**
 * 解锁查询 / 完成的结果，按业务码区分；请求失败时 data 为空
 */
data class V5UnlockResult<T>(
    val businessCode: String,
    val data: T?
)
