package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 装扮穿戴结果 */
data class HaremCosmeticEquipData(
    @SerializedName("cosmeticCode") val cosmeticCode: String? = null,
    @SerializedName("equipped") val equipped: Boolean = false
)
