package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * One TTS voice. code is what chatSettingsUpdate stores as voiceType; a blank code is skipped.
 */
data class TtsSpeakerData(
    @SerializedName("code") val code: String = "",
    @SerializedName("speakerName") val speakerName: String? = null,
    @SerializedName("subDesc") val subDesc: String? = null
)
