package com.prisavik.studio.data.api

/** AI 亲密列表；gender 为空即不按性别筛 */
data class IntimacyListRequest(
    val celebrity: String,
    val gender: Int?
)
