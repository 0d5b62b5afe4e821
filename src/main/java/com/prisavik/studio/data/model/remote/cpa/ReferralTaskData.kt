package com.prisavik.studio.data.model.remote.cpa

import com.google.gson.annotations.SerializedName

/**
 * 转介绍任务：taskCode 为 WATCH_AD、FOLLOW_OFFICIAL、RECOMMEND_COMMENT、ORIGINAL_NOTE；
 * taskStatus 为 TODO、PENDING_REVIEW、REJECTED、PENDING_CLAIM、CLAIMED
 */
data class ReferralTaskData(
    @SerializedName("taskCode") val taskCode: String = "",
    @SerializedName("taskStatus") val taskStatus: String? = null,
    @SerializedName("rewardCoinAmount") val rewardCoinAmount: Long? = null,
    @SerializedName("requiredAdCount") val requiredAdCount: Int = 0,
    @SerializedName("completedAdCount") val completedAdCount: Int = 0
)
