package com.prisavik.studio.data.api

/** 卸下某个槽位的装扮 */
data class CosmeticUnequipRequest(
    val slotCode: String,
    val scopeType: String? = null,
    val aiId: Long? = null
)
