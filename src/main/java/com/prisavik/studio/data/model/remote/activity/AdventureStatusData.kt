package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/**
 * 历练状态：小队人数规则、已组成的小队（AI 角色 id 与好友 id）与各阶段
 */
data class AdventureStatusData(
    @SerializedName("aiRequired") val aiRequired: Boolean = false,
    @SerializedName("aiLimit") val aiLimit: Int = 0,
    @SerializedName("friendRequired") val friendRequired: Boolean = false,
    @SerializedName("friendLimit") val friendLimit: Int = 0,
    @SerializedName("roleIds") val roleIds: List<String> = emptyList(),
    @SerializedName("friendIds") val friendIds: List<String> = emptyList(),
    @SerializedName("stages") val stages: List<AdventureStageData> = emptyList()
)
