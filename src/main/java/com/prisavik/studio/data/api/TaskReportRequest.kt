package com.prisavik.studio.data.api

/** 任务进度上报：本次新增的观看秒数 */
data class TaskReportRequest(
    val taskType: String,
    val watchSecondsDelta: Int
)
