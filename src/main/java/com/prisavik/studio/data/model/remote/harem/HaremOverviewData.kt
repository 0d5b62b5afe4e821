package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 后宫总览：宫位列表与宫殿 id */
data class HaremOverviewData(
    @SerializedName("palaceId") val palaceId: Int = 0,
    @SerializedName("slots") val slots: List<HaremSlotData> = emptyList()
)

/** 一个宫位；occupied 为 false 时空着 */
data class HaremSlotData(
    @SerializedName("occupied") val occupied: Boolean = false,
    @SerializedName("aiId") val aiId: Int = 0,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("intimacyValue") val intimacyValue: Int = 0
)
