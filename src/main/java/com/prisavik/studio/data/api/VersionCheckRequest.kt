package com.prisavik.studio.data.api

/** 版本更新查询：当前版本号，渠道随请求头 */
data class VersionCheckRequest(
    val versionCode: Long
)
