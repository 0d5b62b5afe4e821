package com.prisavik.studio.data.model.remote.chat

/**
 * Body for imageGenerationCreate: the chat record to draw, the role, and the unlock grant.
 */
data class ImageGenerationCreateRequest(
    val recordId: Long,
    val aiId: Int,
    val operationId: String,
    val resourceId: String
)
