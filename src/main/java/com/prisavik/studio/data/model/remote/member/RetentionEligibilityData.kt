package com.prisavik.studio.data.model.remote.member

import com.google.gson.annotations.SerializedName

/** 挽留资格；eligible 时带挽留实例 id */
data class RetentionEligibilityData(
    @SerializedName("eligible") val eligible: Boolean = false,
    @SerializedName("retentionInstanceId") val retentionInstanceId: Long? = null
)
