package com.prisavik.studio.data.api

/** 点赞（liked=true）或取消点赞 */
data class MomentLikeRequest(val postId: Long, val liked: Boolean)
