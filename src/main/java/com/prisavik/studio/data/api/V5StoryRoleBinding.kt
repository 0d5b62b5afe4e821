package com.prisavik.studio.data.api

/**
 * One story role and who plays it: actorType "USER" for the user, otherwise an AI given by
 * actorAiId.
 */
data class V5StoryRoleBinding(
    val roleId: Long,
    val actorType: String,
    val actorAiId: Int
)
