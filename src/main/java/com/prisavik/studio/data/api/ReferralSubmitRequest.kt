package com.prisavik.studio.data.api

/** 提交转介绍任务的截图 */
data class ReferralSubmitRequest(
    val taskCode: String,
    val imageUrls: List<String>
)
