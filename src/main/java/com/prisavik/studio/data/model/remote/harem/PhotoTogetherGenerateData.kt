package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 合照生成结果 */
data class PhotoTogetherGenerateData(
    @SerializedName("requestId") val requestId: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null
)
