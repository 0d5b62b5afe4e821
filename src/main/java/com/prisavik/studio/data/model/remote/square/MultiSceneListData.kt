package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * One page of multi-role scenes.
 */
data class MultiSceneListData(
    @SerializedName("records") val records: MutableList<MultiSceneData> = mutableListOf()
)
