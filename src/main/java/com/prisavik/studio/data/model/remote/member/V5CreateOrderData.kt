package com.prisavik.studio.data.model.remote.member

import com.google.gson.annotations.SerializedName

/** 下单结果；paymentType 为支付平台，paymentPayload 为拉起支付的内容（二维码、链接或 SDK 参数） */
data class V5CreateOrderData(
    @SerializedName("businessType") val businessType: String? = null,
    @SerializedName("orderNo") val orderNo: String? = null,
    @SerializedName("paymentType") val paymentType: String? = null,
    @SerializedName("paymentPayload") val paymentPayload: String? = null,
    @SerializedName("entranceCode") val entranceCode: String? = null
)
