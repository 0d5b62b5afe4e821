package com.prisavik.studio.data.model.remote.system

import com.google.gson.annotations.SerializedName

/**
 * 礼物与惩罚游戏配置：gift 礼物，punishM / punishF 按角色性别区分的惩罚游戏。
 */
data class GiftConfigData(
    @SerializedName("gift") val gift: MutableList<GiftData> = mutableListOf(),
    @SerializedName("punishM") val punishM: MutableList<GiftData> = mutableListOf(),
    @SerializedName("punishF") val punishF: MutableList<GiftData> = mutableListOf()
)
