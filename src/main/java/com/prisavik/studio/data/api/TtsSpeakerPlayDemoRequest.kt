package com.prisavik.studio.data.api

/**
 * Body for ttsSpeakerPlayDemo: the code of the speaker to sample.
 */
data class TtsSpeakerPlayDemoRequest(
    val code: String
)
