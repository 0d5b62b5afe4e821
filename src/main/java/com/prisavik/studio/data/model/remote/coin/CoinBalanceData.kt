package com.prisavik.studio.data.model.remote.coin

import com.google.gson.annotations.SerializedName

/** 心动币余额 */
data class CoinBalanceData(
    @SerializedName("totalCoin") val totalCoin: Long = 0
)
