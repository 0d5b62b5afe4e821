package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * The synthesized audio; the screens play fileUrl and skip a null or empty one.
 */
data class ChatTtsData(
    @SerializedName("fileUrl") val fileUrl: String? = null
)
