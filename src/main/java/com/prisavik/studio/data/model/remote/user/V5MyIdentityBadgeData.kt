package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/** 我的页身份徽章：只展示图片 */
data class V5MyIdentityBadgeData(
    @SerializedName("badgeCode") val badgeCode: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null
)
