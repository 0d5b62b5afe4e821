package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 剧本条目：sceneType 为场景类型，sort 越小越靠前 */
data class AiScriptItemData(
    @SerializedName("sceneType") val sceneType: String = "",
    @SerializedName("sort") val sort: Int = 0
)
