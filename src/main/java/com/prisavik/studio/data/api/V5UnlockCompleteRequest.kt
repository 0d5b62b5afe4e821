package com.prisavik.studio.data.api

/** 解锁完成上报：查询所得 operationId 加所选方式；看广告时带 groupId */
data class V5UnlockCompleteRequest(
    val requestId: String,
    val operationId: String,
    val businessCode: String,
    val aiId: Long?,
    val resourceId: String?,
    val methodCode: String,
    val optionCode: String,
    val groupId: String?
)
