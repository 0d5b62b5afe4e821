package com.prisavik.studio.data.api

/**
 * Body for customRoleCreateV5. Creation is gated by the unlock flow, so the grant ids travel
 * with the role fields.
 */
data class CustomRoleCreateV5Request(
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
