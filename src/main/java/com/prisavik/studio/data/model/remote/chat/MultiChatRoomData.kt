package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName
import com.prisavik.studio.data.model.remote.square.CharacterList

/**
 * A multi-role chat room: its scene and the characters in it.
 */
data class MultiChatRoomData(
    @SerializedName("roomId") val roomId: Int = 0,
    @SerializedName("sceneId") val sceneId: Int = 0,
    @SerializedName("sceneName") val sceneName: String? = null,
    @SerializedName("sceneBg") val sceneBg: String? = null,
    @SerializedName("sceneDescription") val sceneDescription: String? = null,
    @SerializedName("characterList") val characterList: MutableList<CharacterList> = mutableListOf()
)
