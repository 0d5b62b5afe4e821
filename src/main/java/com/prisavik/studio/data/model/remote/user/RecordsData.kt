package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/** 角色配置分页中的一条（排行榜卡片）；id 即 aiAdConfigId */
data class RecordsData(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("bigImage") val bigImage: String? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("gender") val gender: Int? = null,
    @SerializedName("intimacyValue") val intimacyValue: Int = 0
)

/** 角色配置的一页 */
data class AiAdConfigPageData(
    @SerializedName("records") val records: MutableList<RecordsData> = mutableListOf(),
    @SerializedName("total") val total: Int = 0
)
