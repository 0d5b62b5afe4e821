/*
 * Retrofit calls for app-wide system features: all configuration, the unlock configuration list,
 * banners, app-open and crash reports, user feedback, group photo generation and version checks.
 * Four of the calls answer with only a Boolean. A caller retrying photoTogetherGenerate must reuse
 * the same requestId to avoid a second charge. The version check returns a list, and
 * closeVersionUpdate dismisses the prompt it led to.
 */
package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.SystemUpdataData
import com.prisavik.studio.data.model.remote.harem.PhotoTogetherGenerateData
import com.prisavik.studio.data.model.remote.system.AllConfigData
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.data.model.remote.system.UnlockConfigData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface SystemApiService {

    @POST("system/config/all")
    suspend fun loadAllConfiguration(): Response<BaseResponse<AllConfigData>>

    /** 记录一次打开 App */
    @POST("system/openApp")
    suspend fun openApp(): Response<BaseResponse<Boolean>>

    /**
     * Returns every unlock config in one list; this request has no per-business filter.
     */
    @POST("system/unlockConfig/all")
    suspend fun unlockConfigGetAll(): Response<BaseResponse<List<UnlockConfigData>>>

    @POST("system/banner/list")
    suspend fun bannerList(@Body request: BannerListRequest): Response<BaseResponse<List<BannerConfigData>>>

    /** 合照生成，同一 requestId 只扣一次心动币 */
    @POST("system/photoTogether/generate")
    suspend fun photoTogetherGenerate(@Body request: PhotoTogetherGenerateRequest): Response<BaseResponse<PhotoTogetherGenerateData>>

    @POST("system/userFeedback/submit")
    suspend fun submitUserFeedback(@Body request: UserFeedbackRequest): Response<BaseResponse<Boolean>>

    /** 崩溃上报 */
    @POST("system/crash/report")
    suspend fun crashReport(@Body request: CrashReportRequest): Response<BaseResponse<Boolean>>

    /** 版本更新：有新版本时返回一条，没有时为空列表 */
    @POST("system/version/check")
    suspend fun versionCheck(@Body request: VersionCheckRequest): Response<BaseResponse<List<SystemUpdataData>>>

    /** 关闭本次版本更新提示 */
    @POST("system/version/close")
    suspend fun closeVersionUpdate(@Body request: CloseVersionUpdateRequest): Response<BaseResponse<Boolean>>
}
