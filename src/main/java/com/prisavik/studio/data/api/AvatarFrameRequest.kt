package com.prisavik.studio.data.api

/** 装扮 / 购买头像框；购买时 requestId 防重复扣币 */
data class AvatarFrameRequest(val id: Long, val requestId: String? = null)
