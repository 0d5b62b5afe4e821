package com.prisavik.studio.data.api

/**
 * Body for loveRecordGenerate, sent after the love record unlock with the grant's ids.
 */
data class LoveRecordGenerateRequest(
    val aiId: Int,
    val operationId: String,
    val resourceId: String
)
