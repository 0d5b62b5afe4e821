package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * 角色详情：身高、年龄、三围与简介，都可能为空。
 */
data class CharacterDetailData(
    @SerializedName("height") val height: String? = null,
    @SerializedName("age") val age: String? = null,
    @SerializedName("bust") val bust: String? = null,
    @SerializedName("waist") val waist: String? = null,
    @SerializedName("hip") val hip: String? = null,
    @SerializedName("introduction") val introduction: String? = null
)
