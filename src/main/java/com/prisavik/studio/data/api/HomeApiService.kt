/*
 * Declares the home screen's two suspend POST calls: one pages featured roles with a
 * RecommendAllRequest, and the other reports a plaza tag click by its String tagId.
 */
package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.user.RoleListPageData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 首页：精选角色分页、广场标签点击上报
 */
interface HomeApiService {

    @POST("content/aiAdConfig/recommendAll")
    suspend fun recommendAll(@Body request: RecommendAllRequest): Response<BaseResponse<RoleListPageData>>

    @POST("content/plaza/tagReportClick")
    suspend fun tagReportClick(@Body request: TagReportClickRequest): Response<BaseResponse<Boolean>>
}
