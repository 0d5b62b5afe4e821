package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One role slot of a multi-role scene. A slot the user fills in the picker gets id "0".
 * Serializable because it travels inside MultiSceneData.
 */
data class Chats(
    @SerializedName("id") val id: String? = null,
    @SerializedName("aiId") val aiId: Int? = null,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("prompt") val prompt: String? = null,
    @SerializedName("introduction") val introduction: String? = null
) : Serializable
