package com.prisavik.studio.data.model.remote.member

import com.google.gson.annotations.SerializedName

/** 充值/购买渠道 */
data class PayEntranceMethodData(
    @SerializedName("entranceCode") val entranceCode: String? = null,
    @SerializedName("entranceName") val entranceName: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("payPlatform") val payPlatform: String? = null,
    @SerializedName("payScene") val payScene: String? = null,
    @SerializedName("selected") val selected: Boolean = false
)
