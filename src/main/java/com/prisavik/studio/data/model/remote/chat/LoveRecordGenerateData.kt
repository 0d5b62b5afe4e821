package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * The love record card: days known, the start date, and percentages from 0 to 100.
 */
data class LoveRecordGenerateData(
    @SerializedName("acquaintanceDays") val acquaintanceDays: Int = 0,
    @SerializedName("startDate") val startDate: String? = null,
    @SerializedName("compatibilityPercentage") val compatibilityPercentage: Int = 0,
    @SerializedName("emotionalResonancePercentage") val emotionalResonancePercentage: Int = 0,
    @SerializedName("communicationCompatibilityPercentage") val communicationCompatibilityPercentage: Int = 0,
    @SerializedName("valueAlignmentPercentage") val valueAlignmentPercentage: Int = 0,
    @SerializedName("futureExpectationPercentage") val futureExpectationPercentage: Int = 0
)
