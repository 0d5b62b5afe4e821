package com.prisavik.studio.data.model.remote.system

import com.google.gson.annotations.SerializedName

/**
 * 一个礼物或惩罚游戏；lock 为 true 时需先解锁，解锁后页面把它改为 false。
 */
data class GiftData(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("giftName") val giftName: String? = null,
    @SerializedName("icon") val icon: String? = null,
    @SerializedName("effectUrl") val effectUrl: String? = null,
    @SerializedName("soundUrl") val soundUrl: String? = null,
    @SerializedName("lock") var lock: Boolean = true
)
