package com.prisavik.studio.data.model.remote.coin

import com.google.gson.annotations.SerializedName

/** 心动币充值包：coinAmount 个心动币，售价 price 元 */
data class V5CoinPackageData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("packageName") val packageName: String? = null,
    @SerializedName("coinAmount") val coinAmount: Long = 0,
    @SerializedName("price") val price: String? = null
)
