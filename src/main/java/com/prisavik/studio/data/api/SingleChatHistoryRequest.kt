package com.prisavik.studio.data.api

/**
 * Body for singleChatHistory. openingRemarks is the role's opening line, null when the role
 * details are not loaded.
 */
data class SingleChatHistoryRequest(
    val pageNo: Int,
    val pageSize: Int,
    val aiAdConfigId: String,
    val openingRemarks: String? = null
)
