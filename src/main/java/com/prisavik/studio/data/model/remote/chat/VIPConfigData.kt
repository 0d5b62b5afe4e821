package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/** 看视频领会员的各档与领取后的下载地址 */
data class VIPConfigData(
    @SerializedName("grades") val grades: List<GradesData> = emptyList(),
    @SerializedName("downloadUrl") val downloadUrl: String? = null
)
