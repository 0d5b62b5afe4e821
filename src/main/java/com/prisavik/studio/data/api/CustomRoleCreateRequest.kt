package com.prisavik.studio.data.api

/**
 * Body for the older customRoleCreate. Nothing in the tree builds it yet, so the fields follow
 * the role fields that RoleCenterActivity reads back after an edit.
 */
data class CustomRoleCreateRequest(
    val aiName: String,
    val gender: Int,
    val avatar: String? = null,
    val introduction: String? = null,
    val prompt: String? = null
)
