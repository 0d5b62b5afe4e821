package com.prisavik.studio.data.api

/** 轮播图查询，bannerPosition 为空即全部位置 */
data class BannerListRequest(
    val bannerPosition: String?
)
