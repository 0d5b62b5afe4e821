package com.prisavik.studio.data.api

/**
 * 看广告解锁续聊：角色（三人场景为 "a,b"）、解锁类型、广告组 id、解锁方式
 */
data class AiAdUnlockDetailAddRequest(
    val aiId: String,
    val type: String,
    val adGroupId: String,
    val unlockType: String
)
