package com.prisavik.studio.data.model.remote.scene

import com.google.gson.annotations.SerializedName
import com.prisavik.studio.data.model.remote.square.Chats
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import java.io.Serializable

/**
 * 一个 AI 场景。sceneType 末位是参与人数（2 双人、3 三人），chats 为场景中的角色，
 * 列表页可在本地增减或替换，故可变；作为 Intent 的 Serializable extra 传给聊天页
 */
data class SceneData(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("sceneType") val sceneType: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("coverUrl") val coverUrl: String? = null,
    @SerializedName("chats") var chats: MutableList<ChatsData>? = null
) : Serializable {

    /** 双人、三人聊天页读的 "SceneData" 是 MultiSceneData：场景说明、背景与角色照搬过去 */
    fun toMultiSceneData() = MultiSceneData(
        id = id?.toInt() ?: 0,
        sceneName = title,
        sceneDescription = description,
        sceneBg = coverUrl,
        sceneIcon = coverUrl,
        sceneType = sceneType,
        chats = chats?.map { Chats(null, it.aiId, it.aiName, it.avatar, it.prompt, it.introduction) }?.toMutableList()
    )
}
