package com.prisavik.studio.data.model.remote.seed

import com.google.gson.annotations.SerializedName

/** 我的播种计划提交，新的在前 */
data class SeedMineData(
    @SerializedName("records") val records: List<SeedSubmissionData> = emptyList()
)
