package com.prisavik.studio.data.api

/**
 * Body for ttsSpeakers, carrying the voice unlock grant.
 */
data class TtsSpeakerListRequest(
    val resourceId: String,
    val operationId: String
)
