package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/**
 * 角色配置分页中的一个角色（排行榜卡片，也是 Banner 页的图）；id 为角色 aiAdConfigId
 */
data class RecordsData(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("bigImage") val bigImage: String? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("gender") val gender: Int? = null,
    @SerializedName("popularity") val popularity: Int? = null,
    @SerializedName("tags") val tags: List<String>? = null,
    @SerializedName("intimacyValue") val intimacyValue: Int = 0
)
