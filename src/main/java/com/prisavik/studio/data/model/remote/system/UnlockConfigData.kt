package com.prisavik.studio.data.model.remote.system

import com.google.gson.annotations.SerializedName

/** 某解锁点的配置：code 如 CUSTOM_ROLE_CREATE，adCount 为需看的激励广告数 */
data class UnlockConfigData(
    @SerializedName("code") val code: String? = null,
    @SerializedName("adCount") val adCount: Int? = null
)
