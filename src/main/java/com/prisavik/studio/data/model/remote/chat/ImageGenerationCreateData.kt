package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * A generated chat picture. recordId matches the msgId of the bubble that asked for it.
 */
data class ImageGenerationCreateData(
    @SerializedName("recordId") val recordId: Long? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null
)
