package com.prisavik.studio.data.api

/** 朋友圈分页，page 从 1 开始 */
data class MomentsFeedRequest(val page: Int, val size: Int)
