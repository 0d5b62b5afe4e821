package com.prisavik.studio.data.model.remote.unlock

import com.google.gson.annotations.SerializedName

/** 一种解锁方式：methodCode 为 AD 或 COIN；不可用时 disabledReasonCode 说明原因 */
data class V5UnlockOptionData(
    @SerializedName("methodCode") val methodCode: String? = null,
    @SerializedName("optionCode") val optionCode: String? = null,
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("disabledReasonCode") val disabledReasonCode: String? = null,
    @SerializedName("adRequiredCount") val adRequiredCount: Int? = null,
    @SerializedName("coinCost") val coinCost: Long? = null
)
