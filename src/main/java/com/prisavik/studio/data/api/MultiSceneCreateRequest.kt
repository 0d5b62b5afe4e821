package com.prisavik.studio.data.api

/**
 * Body for the older multiSceneCreate: the scene description and the ids of the chosen roles.
 */
data class MultiSceneCreateRequest(
    val sceneDescription: String,
    val aiIds: List<Int>
)
