package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName
import com.prisavik.studio.data.model.remote.scene.SceneData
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
) : Serializable {
    companion object {
        /** The "SceneData" extra: the scene list puts a scene.SceneData, the square this class */
        fun from(extra: Serializable?): MultiSceneData? = when (extra) {
            is MultiSceneData -> extra
            is SceneData -> MultiSceneData(
                id = extra.id?.toInt() ?: 0,
                sceneType = extra.sceneType,
                chats = extra.chats?.map { Chats(null, it.aiId, it.aiName, it.avatar, it.prompt, it.introduction) }?.toMutableList()
            )
            else -> null
        }
    }
}
