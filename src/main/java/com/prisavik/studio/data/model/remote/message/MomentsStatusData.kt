package com.prisavik.studio.data.model.remote.message

import com.google.gson.annotations.SerializedName

/**
 * 某个 AI 在朋友圈的状态：unlocked 朋友圈已解锁，invited 已入驻
 */
data class MomentsStatusData(
    @SerializedName("unlocked") val unlocked: Boolean = false,
    @SerializedName("invited") val invited: Boolean = false
)
