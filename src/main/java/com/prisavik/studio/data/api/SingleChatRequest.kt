package com.prisavik.studio.data.api

/**
 * Body for singleChatCompletions. A plain message leaves contentType and the transfer fields
 * null; a transfer sends contentType 2 with an empty text.
 */
data class SingleChatRequest(
    val aiRoleId: Int,
    val text: String,
    val operationId: String,
    val resourceId: String,
    val contentType: Int? = null,
    val transferAmount: Double? = null,
    val transferRemark: String? = null
)
