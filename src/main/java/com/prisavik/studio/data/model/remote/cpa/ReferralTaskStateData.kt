package com.prisavik.studio.data.model.remote.cpa

import com.google.gson.annotations.SerializedName

/** 转介绍任务进度 */
data class ReferralTaskStateData(
    @SerializedName("tasks") val tasks: List<ReferralTaskData>? = null
)
