package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * The sample clip of one voice.
 */
data class TtsSpeakerDemoData(
    @SerializedName("demoUrl") val demoUrl: String? = null
)
