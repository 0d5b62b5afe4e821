package com.prisavik.studio.data.model.remote.seed

import com.google.gson.annotations.SerializedName

/** 播种计划提交结果 */
data class SeedSubmissionResultData(
    @SerializedName("submissionId") val submissionId: Long = 0,
    @SerializedName("status") val status: String? = null
)
