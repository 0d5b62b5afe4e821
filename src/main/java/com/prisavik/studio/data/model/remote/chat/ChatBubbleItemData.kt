package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * One chat bubble skin in the bubble shop. priceType "COIN" means it is bought with priceCoin
 * coins; otherwise it is free or for members. The flags default to false.
 */
data class ChatBubbleItemData(
    @SerializedName("cosmeticCode") val cosmeticCode: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("priceType") val priceType: String? = null,
    @SerializedName("priceCoin") val priceCoin: Long = 0,
    @SerializedName("equipped") val equipped: Boolean = false,
    @SerializedName("usable") val usable: Boolean = false,
    @SerializedName("owned") val owned: Boolean = false,
    @SerializedName("memberAccessible") val memberAccessible: Boolean = false,
    @SerializedName("aiBubbleUrl") val aiBubbleUrl: String? = null,
    @SerializedName("userBubbleUrl") val userBubbleUrl: String? = null
) {
    /** The AI side's bubble image, or null when there is none. */
    fun aiPreviewImageUrl(): String? = aiBubbleUrl?.takeIf { it.isNotBlank() }

    /** The user side's bubble image, or null when there is none. */
    fun userPreviewImageUrl(): String? = userBubbleUrl?.takeIf { it.isNotBlank() }
}
