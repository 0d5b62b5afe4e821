package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/**
 * 首页精选的一页角色
 */
data class RoleListPageData(
    @SerializedName("records") val records: MutableList<RoleListData> = mutableListOf(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("current") val current: Int = 1
)
