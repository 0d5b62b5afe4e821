package com.prisavik.studio.data.api

/**
 * Body for multiSceneUnlockEnter (releaseEnterUnlock): the scene and the ad group that paid for
 * it.
 */
data class MultiSceneUnlockEnterRequest(
    val sceneId: String,
    val groupId: String
)
