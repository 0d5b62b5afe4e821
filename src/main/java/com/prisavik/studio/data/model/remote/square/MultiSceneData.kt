package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One multi-role scene. The last character of sceneType gives the player count ("2" or "3").
 * chats is a var: the role picker writes the chosen slots back. Serializable because it is the
 * "SceneData" extra of the scene chat screens.
 */
data class MultiSceneData(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("sceneName") val sceneName: String? = null,
    @SerializedName("sceneDescription") val sceneDescription: String? = null,
    @SerializedName("sceneBg") val sceneBg: String? = null,
    @SerializedName("sceneIcon") val sceneIcon: String? = null,
    @SerializedName("sceneType") val sceneType: String? = null,
    @SerializedName("popularity") val popularity: Int? = null,
    @SerializedName("tags") val tags: List<String> = emptyList(),
    @SerializedName("continueChatPopup") val continueChatPopup: String? = null,
    @SerializedName("chats") var chats: MutableList<Chats>? = null
) : Serializable
