package com.prisavik.studio.data.api

/** 广告收益明细上报 */
data class AdInfoRequest(
    val adLocationId: String?,
    val adSlotId: String?,
    val mediaOrgId: String?,
    val mediaOrgName: String?,
    val strategyGroupId: String?,
    val strategyType: String?,
    val bidFloor: String?,
    val ecpm: String?,
    val cpmPrice: String?,
    val cpmCurrency: String?,
    val isBidding: String?,
    val adRequestId: String?,
    val activityId: String?,
    val adService: String?,
    val friendsMediaOrgAdType: String?,
    val homePage: String?,
    val adPageId: String?,
    val relationship: String?,
    val ad_internal_price: String?,
    val adPrice: String?,
    val plGroupId: String?,
    val advertiserId: String?,
    val channelId: String?,
    val showId: String?
)
