package com.prisavik.studio.data.api

/** 引导提交：setupStep 1 跳过首页，2 跳过第二页，3 完整提交 */
data class GuideSubmitV5Request(
    val gender: Int,
    val tagIds: List<Long>?,
    val aesthetic: String,
    val personality: String,
    val setupStep: Int
)
