package com.prisavik.studio.data.model.remote.system

import com.google.gson.annotations.SerializedName

/** 系统配置，ad 为广告平台参数 */
data class SystemInfoData(
    @SerializedName("ad") val ad: AD? = null
)
