package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 打入冷宫的结果 */
data class HaremJoinData(
    @SerializedName("joined") val joined: Boolean = false,
    @SerializedName("palaceId") val palaceId: Int = 0
)
