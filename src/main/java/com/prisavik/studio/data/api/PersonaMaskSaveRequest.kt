package com.prisavik.studio.data.api

/**
 * Body for personaMaskSave. The grant ids come from the persona unlock; they may be empty
 * strings.
 */
data class PersonaMaskSaveRequest(
    val aiRoleId: Long,
    val description: String,
    val preference: String,
    val operationId: String,
    val resourceId: String
)
