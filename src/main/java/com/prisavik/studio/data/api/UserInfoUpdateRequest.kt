package com.prisavik.studio.data.api

/** 修改排行榜上的称呼 */
data class UserInfoUpdateRequest(
    val nickname: String?
)
