package com.prisavik.studio.data.api

/**
 * 看广告解锁的记录：角色 id、解锁类型、广告组 id（服务端凭它查看完的激励广告）、解锁方式
 */
data class AiAdUnlockDetailRequest(
    val aiAdConfigId: String,
    val type: String,
    val groupId: String,
    val unlockType: String
)
