package com.prisavik.studio.data.api

/**
 * One role binding for storySelectRoles, the same shape as V5StoryRoleBinding.
 */
data class BindingsItem(
    val roleId: Long,
    val actorType: String,
    val actorAiId: Int
)
