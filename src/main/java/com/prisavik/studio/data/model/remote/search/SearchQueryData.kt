package com.prisavik.studio.data.model.remote.search

import com.google.gson.annotations.SerializedName
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import com.prisavik.studio.data.model.remote.square.PlazaPopularityData
import com.prisavik.studio.data.model.remote.square.StoryListData

/**
 * 关键词搜索结果：hasResult 表示当前分类有命中，三类结果同时返回
 */
data class SearchQueryData(
    @SerializedName("hasResult") val hasResult: Boolean = false,
    @SerializedName("characters") val characters: MutableList<PlazaPopularityData> = mutableListOf(),
    @SerializedName("multiScenes") val multiScenes: MutableList<MultiSceneData> = mutableListOf(),
    @SerializedName("stories") val stories: MutableList<StoryListData> = mutableListOf()
)
