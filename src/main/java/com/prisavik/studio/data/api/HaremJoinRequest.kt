package com.prisavik.studio.data.api

/**
 * Body for haremJoin, sent with the enter-palace unlock grant.
 */
data class HaremJoinRequest(
    val adGroupId: String,
    val operationId: String,
    val resourceId: String
)
