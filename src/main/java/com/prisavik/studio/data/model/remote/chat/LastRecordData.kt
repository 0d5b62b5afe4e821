package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * One page of the chat record list; a page shorter than the page size is the last one.
 */
data class LastRecordData(
    @SerializedName("records") val records: MutableList<LastMessageData> = mutableListOf()
)
