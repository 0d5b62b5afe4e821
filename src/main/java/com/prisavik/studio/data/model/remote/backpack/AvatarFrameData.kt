package com.prisavik.studio.data.model.remote.backpack

import com.google.gson.annotations.SerializedName

/**
 * 头像框；type 0 定价（price 为 0 即免费）、1 会员免费、2 免费、3 限定（tag）、4 会员专属
 */
data class AvatarFrameData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("type") val type: Int = 0,
    @SerializedName("price") val price: Long = 0,
    @SerializedName("tag") val tag: String? = null,
    @SerializedName("using") val using: Boolean = false,
    @SerializedName("usable") val usable: Boolean = false
)
