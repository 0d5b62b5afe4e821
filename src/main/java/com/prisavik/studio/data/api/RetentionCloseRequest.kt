package com.prisavik.studio.data.api

/** 关闭挽留优惠实例 */
data class RetentionCloseRequest(val retentionInstanceId: Long)
