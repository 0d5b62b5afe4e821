package com.prisavik.studio.data.api

/** 装扮购买 */
data class V5CosmeticPurchaseRequest(
    val cosmeticCode: String,
    val requestId: String,
    val aiId: Long?
)
