/*
 * Request body for chatInspireReplies, which returns suggested next replies as strings.
 */
package com.prisavik.studio.data.api

data class ChatInspireRepliesRequest(
    val aiAdConfigId: String
)
