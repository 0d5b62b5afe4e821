package com.prisavik.studio.data.api

/** 某个角色的亲密度榜；gender 为本机保存的性别 */
data class RankingRequest(
    val aiId: String,
    val gender: Int?
)
