package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/** 当前用户信息；gender 为 "1" 男、"2" 女；uid 为展示用编号，createTime 为注册时间 */
data class UserInfoData(
    @SerializedName("id") val id: String = "",
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
    @SerializedName("gender") val gender: String? = null,
    @SerializedName("avatarFrameUrl") val avatarFrameUrl: String? = null,
    @SerializedName("hasExclusiveAvatarFrame") val hasExclusiveAvatarFrame: Boolean? = null,
    @SerializedName("hasPermanentDiamondMember") val hasPermanentDiamondMember: Boolean? = null,
    @SerializedName("vip") val vip: Boolean = false,
    @SerializedName("noRisk") val noRisk: Boolean = false,
    @SerializedName("uid") val uid: String? = null,
    @SerializedName("expireTime") val expireTime: String? = null,
    @SerializedName("identityBadges") val identityBadges: List<V5MyIdentityBadgeData>? = null,
    @SerializedName("createTime") val createTime: String? = null
)
