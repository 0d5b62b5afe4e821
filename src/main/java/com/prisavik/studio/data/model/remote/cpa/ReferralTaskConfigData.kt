package com.prisavik.studio.data.model.remote.cpa

import com.google.gson.annotations.SerializedName

/** 新手任务奖励配置 */
data class ReferralTaskConfigData(
    @SerializedName("rewardCoinAmount") val rewardCoinAmount: Long? = null
)
