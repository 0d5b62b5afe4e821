package com.prisavik.studio.data.model.remote.member

import com.google.gson.annotations.SerializedName

/** 订单的一页，新的在前 */
data class V5MemberOrderPageData(
    @SerializedName("records") val records: List<V5MemberOrderItemData> = emptyList(),
    @SerializedName("current") val current: Long = 0,
    @SerializedName("pages") val pages: Long = 0,
    @SerializedName("total") val total: Long = 0
)
