package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 哄睡列表的一位角色 */
data class HaremSleepListData(
    @SerializedName("aiId") val aiId: Int = 0,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("description") val description: String? = null
)
