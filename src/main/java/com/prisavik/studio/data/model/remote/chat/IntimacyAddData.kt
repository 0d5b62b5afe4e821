package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * Result of aiIntimacyAdd: the gain, the new total and the companion tasks still undone.
 */
data class IntimacyAddData(
    @SerializedName("intimacyAdd") val intimacyAdd: Int = 0,
    @SerializedName("intimacyAfter") val intimacyAfter: Int = 0,
    @SerializedName("undoneCount") val undoneCount: Int = 0
)
