package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/**
 * 首页精选的一张角色卡。bigImage 可能是 .mp4，卡片显示其首帧；inHarem 在加入后宫后由页面改写
 */
data class RoleListData(
    @SerializedName("aiId") val aiId: Int? = null,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("bigImage") val bigImage: String? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("popularity") val popularity: Int? = null,
    @SerializedName("tags") val tags: List<String>? = null,
    @SerializedName("inHarem") var inHarem: Boolean = false
)
