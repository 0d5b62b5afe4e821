package com.prisavik.studio.data.api

/** 解锁动态的模糊图 */
data class MomentUnlockImageRequest(val postId: Long, val operationId: String?, val resourceId: String)
