package com.prisavik.studio.data.api

/**
 * Body for v5MultiSceneCreate: MultiSceneCreateRequest's fields plus the unlock grant.
 */
data class V5MultiSceneCreateRequest(
    val sceneDescription: String,
    val aiIds: List<Int>,
    val operationId: String,
    val resourceId: String
)
