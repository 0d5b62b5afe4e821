package com.prisavik.studio.data.model.remote.message

import com.google.gson.annotations.SerializedName

/**
 * 朋友圈动态：用户自己的（aiId 为空）或 AI 的；imageLocked 时 imageUrl 为模糊图
 */
data class MomentItemData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("aiId") val aiId: Long? = null,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("authorName") val authorName: String? = null,
    @SerializedName("authorAvatar") val authorAvatar: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("imageLocked") val imageLocked: Boolean = false,
    @SerializedName("contentBlurred") val contentBlurred: Boolean = false,
    @SerializedName("publishTime") val publishTime: String? = null,
    @SerializedName("invited") val invited: Boolean = false,
    @SerializedName("liked") val liked: Boolean = false,
    @SerializedName("likeCount") val likeCount: Int = 0,
    @SerializedName("likeNames") val likeNames: List<String> = emptyList(),
    @SerializedName("comments") val comments: List<MomentCommentItemData> = emptyList()
)

/**
 * 朋友圈分页
 */
data class MomentPageData(
    @SerializedName("records") val records: List<MomentItemData> = emptyList(),
    @SerializedName("current") val current: Int = 1,
    @SerializedName("pages") val pages: Int = 0,
    @SerializedName("total") val total: Int = 0
)
