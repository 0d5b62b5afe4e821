package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 朋友圈
 */
interface MomentApiService {

    /** 发布动态，返回是否为用户的第一条动态 */
    @POST("content/moments/publish")
    suspend fun publishMoment(@Body request: MomentPublishRequest): Response<BaseResponse<Boolean>>
}
