package com.prisavik.studio.data.api

/**
 * 保存专属身份
 */
data class IdentitySaveRequest(
    val aiAdConfigId: String,
    val exclusiveName: String,
    val bgPersona: String,
    val roleRelation: String
)
