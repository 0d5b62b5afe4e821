package com.prisavik.studio.data.model.remote.scene

import com.google.gson.annotations.SerializedName

/** AI 场景的一页 */
data class SceneListData(
    @SerializedName("records") val records: List<SceneData> = emptyList()
)
