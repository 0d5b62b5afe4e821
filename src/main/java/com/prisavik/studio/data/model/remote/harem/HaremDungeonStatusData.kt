package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 限时副本状态：是否开放、本期剧情与剩余秒数 */
data class HaremDungeonStatusData(
    @SerializedName("open") val open: Boolean = false,
    @SerializedName("storyId") val storyId: Long? = null,
    @SerializedName("remainSeconds") val remainSeconds: Long = 0
)
