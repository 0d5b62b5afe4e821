package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.harem.HaremCheckJoinData
import com.prisavik.studio.data.model.remote.user.RoleListPageData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 首页：精选角色分页与加入后宫（检查、扩建宫殿、加入）
 */
interface HomeApiService {

    @POST("content/aiAdConfig/recommendAll")
    suspend fun recommendAll(@Body request: RecommendAllRequest): Response<BaseResponse<RoleListPageData>>

    @POST("content/harem/checkJoin")
    suspend fun haremCheckJoin(@Body request: HaremJoinRequest): Response<BaseResponse<HaremCheckJoinData>>

    @POST("content/harem/expand")
    suspend fun haremExpand(@Body request: HaremExpandRequest): Response<BaseResponse<Boolean>>

    @POST("content/harem/join")
    suspend fun haremJoin(@Body request: HaremJoinRequest): Response<BaseResponse<Boolean>>

    @POST("content/plaza/tagReportClick")
    suspend fun tagReportClick(@Body request: TagReportClickRequest): Response<BaseResponse<Boolean>>
}
