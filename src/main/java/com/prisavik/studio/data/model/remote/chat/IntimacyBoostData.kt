package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * 看广告提升亲密度的结果：提升后的亲密度。
 */
data class IntimacyBoostData(
    @SerializedName("intimacyAdd") val intimacyAdd: Int = 0,
    @SerializedName("currentIntimacy") val currentIntimacy: Int = 0
)
