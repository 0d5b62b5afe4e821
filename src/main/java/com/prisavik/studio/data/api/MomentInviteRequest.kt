package com.prisavik.studio.data.api

/** 邀请 AI 入驻朋友圈；groupId 为看广告解锁时的广告组 */
data class MomentInviteRequest(val aiId: Long, val operationId: String, val resourceId: String, val groupId: String?)
