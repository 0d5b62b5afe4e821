package com.prisavik.studio.data.model.remote

import com.google.gson.annotations.SerializedName

/** 收银台的一种支付方式；payScene native / h5 / qrcode，payPlatform alipay / wechat / douyin */
data class PaymentMethodV3Data(
    @SerializedName("entranceCode") val entranceCode: String? = null,
    @SerializedName("entranceName") val entranceName: String? = null,
    @SerializedName("payPlatform") val payPlatform: String? = null,
    @SerializedName("payScene") val payScene: String? = null,
    @SerializedName("selected") var selected: Boolean = false
) {
    /** 展示名：入口名，没有时按平台 */
    fun displayName(): String = entranceName ?: when (payPlatform) {
        "alipay" -> "支付宝支付"
        "wechat" -> "微信支付"
        "douyin" -> "抖音支付"
        else -> payPlatform ?: ""
    }
}
