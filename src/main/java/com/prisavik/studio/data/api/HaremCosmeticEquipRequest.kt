package com.prisavik.studio.data.api

/** 后宫装扮穿戴：装在哪座宫殿 */
data class HaremCosmeticEquipRequest(
    val palaceId: Int,
    val cosmeticCode: String
)
