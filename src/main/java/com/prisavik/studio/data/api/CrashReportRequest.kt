package com.prisavik.studio.data.api

/** 崩溃上报：CrashInfo 的 JSON */
data class CrashReportRequest(
    val content: String
)
