package com.prisavik.studio.data.model.remote.backpack

import com.google.gson.annotations.SerializedName

/** 头像框购买结果；replayed 为 true 表示已买过，未再扣币 */
data class AvatarFramePurchaseData(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("costCoin") val costCoin: Long = 0,
    @SerializedName("totalCoin") val totalCoin: Long = 0,
    @SerializedName("replayed") val replayed: Boolean = false
)
