package com.prisavik.studio.data.api

/**
 * Body for multiSceneUnlockEnter (unlockEnter): the id being unlocked and the ad group that paid
 * for it.
 */
data class UnlockBgPersonaRequest(
    val aiAdConfigId: String,
    val groupId: String
)
