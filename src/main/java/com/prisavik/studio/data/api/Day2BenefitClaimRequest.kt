package com.prisavik.studio.data.api

/** 新人第二天福利领取；activityCode 默认即新人第二天礼包 */
data class Day2BenefitClaimRequest(
    val activityCode: String = "NEW_USER_DAY2_GIFT"
)
