package com.prisavik.studio.data.api

/** 组队开始历练：所选 AI 角色 id 与好友 id */
data class AdventureStartRequest(
    val roleIds: List<String>,
    val friendIds: List<String>
)
