package com.prisavik.studio.data.api

/** 看广告解锁某个 AI 的朋友圈，groupId 为广告组 */
data class MomentsUnlockRequest(val aiId: String, val groupId: String)
