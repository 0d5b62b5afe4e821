package com.prisavik.studio.data.api

/** 提交昵称 / 头像修改；operationId 为解锁得到的操作 id，首次免费时为空 */
data class ProfileEditSubmitRequest(
    val requestId: String?,
    val fieldCode: String,
    val value: String,
    val operationId: String?
)
