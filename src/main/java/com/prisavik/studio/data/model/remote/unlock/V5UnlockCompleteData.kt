package com.prisavik.studio.data.model.remote.unlock

import com.google.gson.annotations.SerializedName

/** 解锁完成上报结果：未解锁时带广告进度或失败原因 */
data class V5UnlockCompleteData(
    @SerializedName("unlocked") val unlocked: Boolean = false,
    @SerializedName("status") val status: String? = null,
    @SerializedName("errorCode") val errorCode: String? = null,
    @SerializedName("completedAdCount") val completedAdCount: Int? = null,
    @SerializedName("requiredAdCount") val requiredAdCount: Int? = null,
    @SerializedName("remainingAdCount") val remainingAdCount: Int? = null
)
