package com.prisavik.studio.data.api

/** 订单分页：pageNum 从 1 开始 */
data class MemberOrderPageRequest(val pageNum: Int, val pageSize: Int)
