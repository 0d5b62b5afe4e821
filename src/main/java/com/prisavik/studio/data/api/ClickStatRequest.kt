package com.prisavik.studio.data.api

data class ClickStatRequest(
    val aiAdConfigId: String,
    val type: String
)
