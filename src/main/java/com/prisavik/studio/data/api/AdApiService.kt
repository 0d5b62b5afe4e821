package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AdApiService {

    @POST("ad/loadAdInfo")
    suspend fun loadAdInfo(@Body request: AdInfoRequest): Response<BaseResponse<String>>

    @POST("ad/syncAdRecord")
    suspend fun syncAdRecord(@Body request: SyncAdRecordRequest): Response<BaseResponse<String>>

    @POST("member/addCount")
    suspend fun addMemberCount(@Body request: AddMemberCountRequest): Response<BaseResponse<Boolean>>
}
