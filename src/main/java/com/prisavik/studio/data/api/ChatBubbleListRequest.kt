/*
 * Request body for chatBubbleList; with no arguments it sends aiId 0 and scopeType "ROLE".
 */
package com.prisavik.studio.data.api

data class ChatBubbleListRequest(
    val aiId: Long = 0L,
    val scopeType: String = "ROLE"
)
