package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/** 我创建的角色；id 即聊天用的 aiAdConfigId */
data class MyRoleListData(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null
)
