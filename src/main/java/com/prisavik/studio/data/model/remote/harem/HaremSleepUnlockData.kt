package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 哄睡解锁后的内容：大图、头像、名字与哄睡文本 */
data class HaremSleepUnlockData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("bigImage") val bigImage: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("content") val content: String? = null
)
