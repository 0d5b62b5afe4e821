package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 红包雨连击奖励规则：连击数在 min..max 之间得 rewardCoin；max 不大于 0 表示不设上限 */
data class RedRainComboRuleData(
    @SerializedName("min") val min: Int = 0,
    @SerializedName("max") val max: Int = 0,
    @SerializedName("rewardCoin") val rewardCoin: Int = 0
)
