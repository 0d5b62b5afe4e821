package com.prisavik.studio.data.api

/** 查询订单支付结果 */
data class PayResultQueryRequest(val orderNo: String)
