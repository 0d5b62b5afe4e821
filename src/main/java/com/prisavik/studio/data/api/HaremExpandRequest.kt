package com.prisavik.studio.data.api

/**
 * Shared unlock body. customRoleUnlock and multiSceneUnlockCreate send the ad groupId; a harem
 * expand sends the grant's operationId and resourceId. Unused fields stay null.
 */
data class HaremExpandRequest(
    val groupId: String? = null,
    val operationId: String? = null,
    val resourceId: String? = null
)
