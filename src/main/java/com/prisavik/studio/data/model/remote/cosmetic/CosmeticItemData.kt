package com.prisavik.studio.data.model.remote.cosmetic

import com.google.gson.annotations.SerializedName

/** 目录中的一件装扮；owned / equipped 为当前用户（或所查角色）的状态 */
data class CosmeticItemData(
    @SerializedName("cosmeticCode") val cosmeticCode: String = "",
    @SerializedName("name") val name: String? = null,
    @SerializedName("categoryCode") val categoryCode: String? = null,
    @SerializedName("slotCode") val slotCode: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("priceCoin") val priceCoin: Long = 0,
    @SerializedName("owned") val owned: Boolean = false,
    @SerializedName("equipped") val equipped: Boolean = false
)
