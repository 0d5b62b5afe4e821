package com.prisavik.studio.data.api

/** 下单：retentionInstanceId 为挽留优惠实例，没有时为空 */
data class CreateOrderRequest(
    val entranceCode: String,
    val priceId: Long,
    val title: String,
    val purchaseSource: String,
    val jointTargetUserId: Long?,
    val retentionInstanceId: Long?
)
