package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * The user's own custom scene: its room, its scene and the characters in it.
 */
data class MultiSceneMyCustomData(
    @SerializedName("roomId") val roomId: Int = 0,
    @SerializedName("sceneId") val sceneId: Int = 0,
    @SerializedName("characterList") val characterList: MutableList<CharacterList> = mutableListOf()
)
