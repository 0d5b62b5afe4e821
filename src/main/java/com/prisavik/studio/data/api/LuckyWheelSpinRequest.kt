package com.prisavik.studio.data.api

/** 抽奖：groupId 为刚看完的激励视频的广告组 id */
data class LuckyWheelSpinRequest(
    val groupId: String
)
