package com.prisavik.studio.data.model.remote.scene

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 一个 AI 场景。sceneType 末位是参与人数（2 双人、3 三人），chats 为场景中的角色，
 * 列表页可在本地增减或替换，故可变；作为 Intent 的 Serializable extra 传给聊天页
 */
data class SceneData(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("sceneType") val sceneType: String? = null,
    @SerializedName("chats") var chats: MutableList<ChatsData>? = null
) : Serializable
