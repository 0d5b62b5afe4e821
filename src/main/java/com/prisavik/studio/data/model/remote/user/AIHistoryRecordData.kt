package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/**
 * One question-and-answer pair of the chat history. messageType 2 marks a refreshed question and
 * 3 an AI transfer, which carries the transfer fields.
 */
data class AIHistoryRecordData(
    @SerializedName("id") val id: String? = null,
    @SerializedName("userQuestion") val userQuestion: String? = null,
    @SerializedName("aiAnswer") val aiAnswer: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("messageType") val messageType: Int? = null,
    @SerializedName("transferAmount") val transferAmount: Double? = null,
    @SerializedName("transferRemark") val transferRemark: String? = null,
    @SerializedName("transferReceiveStatus") val transferReceiveStatus: Int? = null
)
