package com.prisavik.studio.data.api

/**
 * Body for getAiHistoryInfo. aiAdConfigId carries the role id in the single chat and the chat
 * room id in the scene chats.
 */
data class AiHistoryInfoRequest(
    val pageNo: Int,
    val pageSize: Int,
    val aiAdConfigId: String
)
