package com.prisavik.studio.data.model.remote.cosmetic

import com.google.gson.annotations.SerializedName

/** 装扮目录 */
data class CosmeticCatalogData(
    @SerializedName("items") val items: List<CosmeticItemData> = emptyList()
)
