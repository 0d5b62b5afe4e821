package com.prisavik.studio.data.model.remote

/** 下单结果换算出的支付参数：payWay h5 / native / qr，data 为支付载荷 */
data class PaymentV3Data(
    val payWay: String?,
    val orderId: String?,
    val data: String?,
    val entranceCode: String?,
    val payType: String?
)
