package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * One AI role as the role config and the intimacy list return it. Every field has a default, so
 * callers can build one from an id and a name (the user's own slot in the role pickers) and the
 * dialogs can copy() the list. intimacyValue and joinedHarem are vars because screens update them
 * after a boost or a harem join.
 */
data class AIDetailsData(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("bgImg") val bgImg: String? = null,
    @SerializedName("gender") val gender: Int? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("prompt") val prompt: String? = null,
    @SerializedName("openingRemarks") val openingRemarks: String? = null,
    @SerializedName("exclusiveCallName") val exclusiveCallName: String? = null,
    @SerializedName("intimacyValue") var intimacyValue: Int = 0,
    @SerializedName("acquaintanceDays") val acquaintanceDays: Int? = null,
    @SerializedName("albumNum") val albumNum: Int? = null,
    @SerializedName("joinedHarem") var joinedHarem: Boolean = false,
    @SerializedName("continueChatPopup") val continueChatPopup: String? = null,
    @SerializedName("adultCertification") val adultCertification: Int? = null,
    @SerializedName("adGroupUuid") val adGroupUuid: String? = null
)
