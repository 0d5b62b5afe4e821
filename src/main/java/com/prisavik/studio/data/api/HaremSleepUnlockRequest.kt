package com.prisavik.studio.data.api

/** 哄睡解锁：看广告的 groupId（VIP 为空）与角色 id */
data class HaremSleepUnlockRequest(
    val groupId: String,
    val aiId: Int
)
