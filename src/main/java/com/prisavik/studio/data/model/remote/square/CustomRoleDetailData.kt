package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * A custom role's editable fields, the same ones CustomRoleCreateV5Request sends.
 */
data class CustomRoleDetailData(
    @SerializedName("id") val id: String? = null,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("gender") val gender: Int? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("bgImg") val bgImg: String? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("prompt") val prompt: String? = null,
    @SerializedName("openingRemarks") val openingRemarks: String? = null,
    @SerializedName("voiceType") val voiceType: String? = null
)
