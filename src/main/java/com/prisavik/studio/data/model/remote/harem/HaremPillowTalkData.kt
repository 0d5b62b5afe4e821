package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 枕边话 */
data class HaremPillowTalkData(
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("content") val content: String? = null
)
