package com.prisavik.studio.data.api

/**
 * Body for contentAiAdUnlockDetailAdd: a reward ad watched to unlock more chat turns.
 */
data class AiAdUnlockDetailAddRequest(
    val aiAdConfigId: String,
    val type: String,
    val groupId: String,
    val unlockType: String
)
