package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.system.AllConfigData
import com.prisavik.studio.data.model.remote.system.UnlockConfigData
import retrofit2.Response
import retrofit2.http.POST

interface SystemApiService {

    @POST("system/config/all")
    suspend fun loadAllConfiguration(): Response<BaseResponse<AllConfigData>>

    /** 记录一次打开 App */
    @POST("system/openApp")
    suspend fun openApp(): Response<BaseResponse<Boolean>>

    @POST("system/unlockConfig/all")
    suspend fun unlockConfigGetAll(): Response<BaseResponse<List<UnlockConfigData>>>
}
