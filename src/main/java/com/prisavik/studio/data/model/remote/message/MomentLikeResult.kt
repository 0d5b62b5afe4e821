package com.prisavik.studio.data.model.remote.message

/**
 * 点赞 / 取消点赞的结果
 */
data class MomentLikeResult(
    val postId: Long,
    val success: Boolean,
    val liked: Boolean
)
