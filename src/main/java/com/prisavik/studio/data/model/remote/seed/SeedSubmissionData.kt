package com.prisavik.studio.data.model.remote.seed

import com.google.gson.annotations.SerializedName

/** 一条播种计划提交；status：PENDING 审核中，APPROVED 可领取，REJECTED 未通过，CLAIMED 已领取 */
data class SeedSubmissionData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("selectedTierCode") val selectedTierCode: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("rewardCoin") val rewardCoin: Long = 0,
    @SerializedName("evidenceImageUrls") val evidenceImageUrls: List<String> = emptyList(),
    @SerializedName("createTime") val createTime: String? = null
)
