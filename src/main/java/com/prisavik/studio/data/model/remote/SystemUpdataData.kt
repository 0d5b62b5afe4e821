package com.prisavik.studio.data.model.remote

import com.google.gson.annotations.SerializedName

/** 版本更新：下载地址、是否强制更新、本次更新的子渠道 id（关闭时上报）、更新说明 */
data class SystemUpdataData(
    @SerializedName("apkPath") val apkPath: String? = null,
    @SerializedName("isForceUpdate") val isForceUpdate: Boolean = false,
    @SerializedName("tksyVersionUpdateSubChannelId") val tksyVersionUpdateSubChannelId: Long = 0,
    @SerializedName("content") val content: String? = null
)
