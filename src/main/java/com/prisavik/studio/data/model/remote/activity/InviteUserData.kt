package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 被邀请的好友 */
data class InviteUserData(
    @SerializedName("userId") val userId: Long = 0,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("avatar") val avatar: String? = null
)
