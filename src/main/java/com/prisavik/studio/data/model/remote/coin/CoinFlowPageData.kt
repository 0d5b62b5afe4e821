package com.prisavik.studio.data.model.remote.coin

import com.google.gson.annotations.SerializedName

/** 心动币流水的一页，新的在前 */
data class CoinFlowPageData(
    @SerializedName("records") val records: List<CoinFlowRecordData>? = null
)
