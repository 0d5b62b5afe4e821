package com.prisavik.studio.data.api

/** 穿戴装扮；scopeType 为 AI 时作用于 aiId 对应角色 */
data class CosmeticEquipRequest(
    val cosmeticCode: String,
    val scopeType: String? = null,
    val aiId: Long? = null
)
