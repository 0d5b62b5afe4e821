package com.prisavik.studio.data.api

/** AI 场景分页：current 从 1 开始；gender 为本地性别（0 未选） */
data class SceneListRequest(
    val current: Int,
    val size: Int,
    val sceneType: String,
    val gender: Int
)
