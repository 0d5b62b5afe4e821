/*
 * Body for storySelectRoles carrying the story, the chosen role ids, their bindings and a group
 * id.
 */
package com.prisavik.studio.data.api

data class StorySelectRolesRequest(
    val storyId: String,
    val selectedRoleIds: List<String>,
    val bindings: List<BindingsItem>,
    val groupId: String
)
