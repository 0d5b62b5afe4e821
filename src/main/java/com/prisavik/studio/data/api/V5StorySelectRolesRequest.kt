package com.prisavik.studio.data.api

/**
 * Body for v5StorySelectRoles. Only roles with an actor type are bound; selectSource is "STORY"
 * from the plot screen.
 */
data class V5StorySelectRolesRequest(
    val storyId: Long,
    val bindings: List<V5StoryRoleBinding>,
    val operationId: String,
    val resourceId: String,
    val selectSource: String
)
