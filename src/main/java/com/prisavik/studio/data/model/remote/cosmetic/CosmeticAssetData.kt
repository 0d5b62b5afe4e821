package com.prisavik.studio.data.model.remote.cosmetic

import com.google.gson.annotations.SerializedName

/** 已拥有的一件装扮 */
data class CosmeticAssetData(
    @SerializedName("cosmeticCode") val cosmeticCode: String = "",
    @SerializedName("name") val name: String? = null,
    @SerializedName("categoryCode") val categoryCode: String? = null,
    @SerializedName("slotCode") val slotCode: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("equipped") val equipped: Boolean = false
)
