package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * 角色当前的换装背景，dressBgUrl 为空表示未换装。
 */
data class DressChangeData(
    @SerializedName("dressBgUrl") val dressBgUrl: String? = null
)
