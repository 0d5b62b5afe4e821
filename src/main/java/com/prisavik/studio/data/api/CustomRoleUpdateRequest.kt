package com.prisavik.studio.data.api

/**
 * Body for customRoleUpdate: the createV5 fields plus the id of the role being edited.
 */
data class CustomRoleUpdateRequest(
    val roleId: String,
    val aiName: String,
    val gender: Int,
    val avatar: String? = null,
    val bgImg: String? = null,
    val introduction: String? = null,
    val prompt: String? = null,
    val openingRemarks: String? = null,
    val voiceType: String? = null,
    val operationId: String? = null,
    val resourceId: String? = null
)
