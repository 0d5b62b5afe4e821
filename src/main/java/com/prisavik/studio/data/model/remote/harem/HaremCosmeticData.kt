package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 后宫装扮（头饰 / 宫殿样式）一项 */
data class HaremCosmeticData(
    @SerializedName("cosmeticId") val cosmeticId: Long = 0,
    @SerializedName("cosmeticCode") val cosmeticCode: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("priceCoin") val priceCoin: Long = 0,
    @SerializedName("iconUrl") val iconUrl: String? = null,
    @SerializedName("badgeName") val badgeName: String? = null,
    @SerializedName("owned") val owned: Boolean = false,
    @SerializedName("equipped") val equipped: Boolean = false,
    @SerializedName("usable") val usable: Boolean = false,
    @SerializedName("canPurchase") val canPurchase: Boolean = false,
    @SerializedName("purchaseStatus") val purchaseStatus: String? = null,
    @SerializedName("priceType") val priceType: String? = null
)
