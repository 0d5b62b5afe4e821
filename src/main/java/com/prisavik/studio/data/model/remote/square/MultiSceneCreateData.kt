package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * The custom scene just created and the chat room opened for it.
 */
data class MultiSceneCreateData(
    @SerializedName("sceneId") val sceneId: Int = 0,
    @SerializedName("roomId") val roomId: Int = 0
)
