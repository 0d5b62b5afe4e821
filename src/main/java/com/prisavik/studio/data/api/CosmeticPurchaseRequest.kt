package com.prisavik.studio.data.api

/** 购买装扮；同一 requestId 重复提交只扣一次 */
data class CosmeticPurchaseRequest(
    val cosmeticCode: String,
    val requestId: String,
    val aiId: Long? = null
)
