package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/**
 * One page of a role's chat history, newest first; the screens reverse it.
 */
data class AIHistoryData(
    @SerializedName("records") val records: List<AIHistoryRecordData> = emptyList()
)
