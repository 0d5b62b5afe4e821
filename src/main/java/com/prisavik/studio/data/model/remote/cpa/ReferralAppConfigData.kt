package com.prisavik.studio.data.model.remote.cpa

import com.google.gson.annotations.SerializedName

/** 转介绍配置：新人礼包赠送的角色、新手任务一的奖励 */
data class ReferralAppConfigData(
    @SerializedName("newUserGift") val newUserGift: NewUserGiftConfigData? = null,
    @SerializedName("taskOne") val taskOne: ReferralTaskConfigData? = null
)
