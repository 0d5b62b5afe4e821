package com.prisavik.studio.data.model.remote.message

import com.google.gson.annotations.SerializedName

/**
 * 动态下的一条评论；parentId 不为空时是回复
 */
data class MomentCommentItemData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("parentId") val parentId: Long? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("publishTime") val publishTime: String? = null,
    @SerializedName("replyToNickname") val replyToNickname: String? = null
)

/** 被回复人的昵称，服务端没给或为空时为 null */
fun MomentCommentItemData.replyToDisplayName(): String? = replyToNickname?.takeIf { it.isNotBlank() }
