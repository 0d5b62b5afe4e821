package com.prisavik.studio.data.api

/** 新人礼包购买状态 */
data class GiftNewUserPurchaseStatusRequest(val packageId: Long)
