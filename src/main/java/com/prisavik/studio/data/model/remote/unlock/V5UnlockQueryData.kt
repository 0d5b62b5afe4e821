package com.prisavik.studio.data.model.remote.unlock

import com.google.gson.annotations.SerializedName

/** 解锁查询：已解锁，或可选的解锁方式（看广告 / 心动币） */
data class V5UnlockQueryData(
    @SerializedName("unlocked") val unlocked: Boolean = false,
    @SerializedName("options") val options: List<V5UnlockOptionData> = emptyList(),
    @SerializedName("groupId") val groupId: String? = null,
    @SerializedName("operationId") val operationId: String? = null,
    @SerializedName("requiredAdCount") val requiredAdCount: Int? = null
)
