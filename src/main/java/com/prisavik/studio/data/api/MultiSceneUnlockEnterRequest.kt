package com.prisavik.studio.data.api

/**
 * Body for multiSceneReleaseEnterUnlock (releaseEnterUnlock): the scene and the ad group that paid for
 * it.
 */
data class MultiSceneUnlockEnterRequest(
    val sceneId: String,
    val groupId: String
)
