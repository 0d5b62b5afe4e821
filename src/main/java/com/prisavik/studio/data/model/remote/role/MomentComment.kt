package com.prisavik.studio.data.model.remote.role

/**
 * 列表展示用的一条评论；replyToName 不为空时显示“回复 xx”
 */
data class MomentComment(
    val id: Long = 0,
    val parentId: Long? = null,
    val replyToName: String? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val content: String? = null,
    val publishTime: String? = null
)
