package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/**
 * 排行榜的一页
 */
data class RecordsPageData(
    @SerializedName("records") val records: MutableList<RecordsData> = mutableListOf(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("current") val current: Int = 1
)
