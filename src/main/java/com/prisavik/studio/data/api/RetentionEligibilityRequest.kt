package com.prisavik.studio.data.api

/** 挽留资格查询；idempotencyKey 相同的重复请求得到同一结果 */
data class RetentionEligibilityRequest(val priceId: Long, val traceId: String, val idempotencyKey: String)
