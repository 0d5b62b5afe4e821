package com.prisavik.studio.data.api

/** 抽奖：transId 为刚看完的激励视频的唯一 id */
data class LuckyWheelSpinRequest(
    val transId: String
)
