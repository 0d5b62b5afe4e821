package com.prisavik.studio.data.api

/**
 * Body for exclusiveCallNameSave: the name the role calls the user by.
 */
data class ExclusiveCallNameSaveRequest(
    val aiAdConfigId: String,
    val exclusiveCallName: String
)
