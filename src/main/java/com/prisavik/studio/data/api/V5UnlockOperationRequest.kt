package com.prisavik.studio.data.api

/**
 * Grant body for the custom-role delete and memory clear; the role itself is in the path.
 */
data class V5UnlockOperationRequest(
    val operationId: String,
    val resourceId: String
)
