/*
 * Describes one banner by its product code, position, image, and a jump type with a target URL,
 * all as nullable strings read by Gson.
 */
package com.prisavik.studio.data.model.remote.system

import com.google.gson.annotations.SerializedName

data class BannerConfigData(
    @SerializedName("productCode") val productCode: String? = null,
    @SerializedName("bannerPosition") val bannerPosition: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("jumpType") val jumpType: String? = null,
    @SerializedName("jumpUrl") val jumpUrl: String? = null
)
