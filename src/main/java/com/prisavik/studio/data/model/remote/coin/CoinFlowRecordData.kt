package com.prisavik.studio.data.model.remote.coin

import com.google.gson.annotations.SerializedName

/** 一条心动币流水；changeAmount 收入为正、支出为负，coinType 1 收入、2 支出 */
data class CoinFlowRecordData(
    @SerializedName("flowId") val flowId: Long = 0,
    @SerializedName("sceneDesc") val sceneDesc: String? = null,
    @SerializedName("bizTypeDesc") val bizTypeDesc: String? = null,
    @SerializedName("createTime") val createTime: String? = null,
    @SerializedName("changeAmount") val changeAmount: Long = 0,
    @SerializedName("coinType") val coinType: Int = 0
)
