package com.prisavik.studio.data.api

/** 查询 AI 是否已入驻朋友圈 */
data class MomentInvitationStatusRequest(val aiId: Long)
