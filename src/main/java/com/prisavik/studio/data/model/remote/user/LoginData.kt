package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/** 登录结果：umInit 为 true 时需初始化统计 SDK */
data class LoginData(
    @SerializedName("token") val token: String? = null,
    @SerializedName("userId") val userId: String? = null,
    @SerializedName("umInit") val umInit: Boolean = false,
    @SerializedName("channelId") val channelId: String? = null,
    @SerializedName("subChannelId") val subChannelId: String? = null
)

/** token 校验结果 */
data class LoginValidData(
    @SerializedName("valid") val valid: Boolean = false,
    @SerializedName("isInitUmid") val isInitUmid: Boolean = false
)

/** 邀请码绑定结果 */
data class InviteBindData(
    @SerializedName("success") val success: Boolean = false
)
