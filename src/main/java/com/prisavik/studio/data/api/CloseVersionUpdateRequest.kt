package com.prisavik.studio.data.api

/** 关闭版本更新提示 */
data class CloseVersionUpdateRequest(
    val tksyVersionUpdateSubChannelId: String
)
