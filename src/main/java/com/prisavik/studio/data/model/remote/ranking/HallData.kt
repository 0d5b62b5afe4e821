package com.prisavik.studio.data.model.remote.ranking

import com.google.gson.annotations.SerializedName

/**
 * 名人堂的一位名人。unlocked、adsNum 是 var：名人堂页看完广告后在本地累计次数、标记解锁
 */
data class HallData(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("unlocked") var unlocked: Boolean? = null,
    @SerializedName("adsNum") var adsNum: Int = 0
)
