package com.prisavik.studio.data.model.remote.seed

import com.google.gson.annotations.SerializedName

/** 播种计划主页：规则与奖励档位 */
data class SeedHomeData(
    @SerializedName("ruleText") val ruleText: String? = null,
    @SerializedName("tiers") val tiers: List<SeedTierData> = emptyList()
)
