package com.prisavik.studio.data.api

/**
 * Body for clearMemory, for roles that are not custom.
 */
data class ClearMemoryRequest(
    val aiRoleId: Long
)
