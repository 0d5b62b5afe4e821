package com.prisavik.studio.data.model.remote.cosmetic

import com.google.gson.annotations.SerializedName

/** 穿戴 / 卸下后的槽位状态；卸下后 cosmeticCode 为空 */
data class CosmeticEquipData(
    @SerializedName("slotCode") val slotCode: String? = null,
    @SerializedName("cosmeticCode") val cosmeticCode: String? = null,
    @SerializedName("equipped") val equipped: Boolean = false
)
