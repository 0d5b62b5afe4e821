package com.prisavik.studio.data.api

/** 后宫装扮列表：categoryCode HEADWEAR（头饰）或 PALACE（宫殿样式） */
data class HaremCosmeticListRequest(
    val aiId: Int,
    val categoryCode: String
)
