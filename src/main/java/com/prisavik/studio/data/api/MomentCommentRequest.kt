package com.prisavik.studio.data.api

/** 评论动态，parentId 为被回复的评论；operationId / resourceId 为评论解锁的凭证 */
data class MomentCommentRequest(
    val postId: Long,
    val content: String,
    val operationId: String,
    val resourceId: String,
    val parentId: Long?
)
