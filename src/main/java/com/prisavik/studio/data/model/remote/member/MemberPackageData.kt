package com.prisavik.studio.data.model.remote.member

import com.google.gson.annotations.SerializedName

/** 会员套餐 */
data class MemberPackageData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("packageName") val packageName: String? = null,
    @SerializedName("price") val price: String? = null,
    @SerializedName("originalPrice") val originalPrice: String? = null,
    @SerializedName("desc") val desc: String? = null
)
