package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/** 排行榜里展示的我：userNickname 为榜上称呼，为空时由页面生成 */
data class UserInfoDetailData(
    @SerializedName("userId") val userId: String? = null,
    @SerializedName("userNickname") val userNickname: String? = null
)

/** 邀请关系：bound 为已绑定过邀请码 */
data class InviteRelationData(
    @SerializedName("bound") val bound: Boolean = false,
    @SerializedName("inviterCode") val inviterCode: String? = null
)
