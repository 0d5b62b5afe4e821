package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * 一档可看视频领取的会员。useVideoCount 是 var：开通会员弹窗每看完一个视频在本地加一，
 * 与 videoCount 相等时可领取
 */
data class GradesData(
    @SerializedName("memberType") val memberType: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("videoCount") val videoCount: Int = 0,
    @SerializedName("useVideoCount") var useVideoCount: Int = 0
)
