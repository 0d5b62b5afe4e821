package com.prisavik.studio.data.model.remote.ranking

import com.google.gson.annotations.SerializedName

/** 名人堂的一页 */
data class HallListData(
    @SerializedName("records") val records: List<HallData>? = null
)
