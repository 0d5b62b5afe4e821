package com.prisavik.studio.data.api

/**
 * Body for dressChangeSave: the album image to wear, with the dress unlock grant.
 */
data class DressChangeSaveRequest(
    val aiId: Int,
    val bgUrl: String,
    val resourceId: String,
    val operationId: String
)
