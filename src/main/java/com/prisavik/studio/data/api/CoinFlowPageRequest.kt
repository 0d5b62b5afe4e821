package com.prisavik.studio.data.api

/** 心动币流水分页：pageNum 从 1 开始，bizType / scene 为空即不筛 */
data class CoinFlowPageRequest(
    val pageNum: Int,
    val pageSize: Int,
    val bizType: String?,
    val scene: String?
)
