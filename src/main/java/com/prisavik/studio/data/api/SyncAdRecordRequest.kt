package com.prisavik.studio.data.api

/** 一次广告行为记录；isFinish 为 "1" 表示已看满前置广告数 */
data class SyncAdRecordRequest(
    val adType: String?,
    val groupId: String?,
    val networkId: String?,
    val adUniqueId: String?,
    val requestId: String?,
    val adBehavior: String?,
    val ecpm: String?,
    val packageName: String?,
    val placementId: String?,
    val triggerPoint: String?,
    val isPreAd: String?,
    val videoCount: String?,
    val isFinish: String?
)
