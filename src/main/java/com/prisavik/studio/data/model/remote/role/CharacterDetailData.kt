package com.prisavik.studio.data.model.remote.role

import com.google.gson.annotations.SerializedName

/**
 * 角色资料：人设标签、身材与生日等，空项不展示
 */
data class CharacterDetailData(
    @SerializedName("personaTags") val personaTags: List<String>? = null,
    @SerializedName("height") val height: String? = null,
    @SerializedName("age") val age: String? = null,
    @SerializedName("bust") val bust: String? = null,
    @SerializedName("waist") val waist: String? = null,
    @SerializedName("hip") val hip: String? = null,
    @SerializedName("birthday") val birthday: String? = null,
    @SerializedName("constellation") val constellation: String? = null,
    @SerializedName("mbti") val mbti: String? = null,
    @SerializedName("introduction") val introduction: String? = null
)
