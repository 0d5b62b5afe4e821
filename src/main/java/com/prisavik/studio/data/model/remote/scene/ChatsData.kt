package com.prisavik.studio.data.model.remote.scene

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** 场景中的一个 AI 角色 */
data class ChatsData(
    @SerializedName("aiId") val aiId: Int? = null,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("prompt") val prompt: String? = null,
    @SerializedName("introduction") val introduction: String? = null
) : Serializable
