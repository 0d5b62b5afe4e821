package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/**
 * 历练阶段：status 为 LOCKED 未开始、RUNNING 进行中（endTime 为结束时间，毫秒）、CLAIMABLE 可领取、CLAIMED 已领取
 */
data class AdventureStageData(
    @SerializedName("stageId") val stageId: Long = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("rewardCoin") val rewardCoin: Long = 0,
    @SerializedName("endTime") val endTime: Long? = null,
    @SerializedName("status") val status: String? = null
)
