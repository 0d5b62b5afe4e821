package com.prisavik.studio.data.api

/**
 * Body for chatSettingsGet. The role id is a Long, as in ChatBubbleListRequest.
 */
data class ChatSettingsGetRequest(
    val aiRoleId: Long
)
