package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.BannerListRequest
import com.prisavik.studio.data.api.CloseVersionUpdateRequest
import com.prisavik.studio.data.api.VersionCheckRequest
import com.prisavik.studio.data.api.PhotoTogetherGenerateRequest
import com.prisavik.studio.data.api.SystemApiService
import com.prisavik.studio.data.api.UserFeedbackRequest
import com.prisavik.studio.data.api.CrashReportRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.SystemUpdataData
import com.prisavik.studio.data.model.remote.harem.PhotoTogetherGenerateData
import com.prisavik.studio.data.model.remote.system.AllConfigData
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.data.model.remote.system.UnlockConfigData

/**
 * 系统配置 Repository
 */
class SystemRepository : BaseRepository() {

    private val apiService by lazy { RetrofitConfig.createService(SystemApiService::class.java) }

    suspend fun loadAllConfiguration(): AllConfigData {
        val result = handleResult(requestIO { apiService.loadAllConfiguration() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun openApp(): Boolean {
        val result = handleResult(requestIO { apiService.openApp() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun unlockConfigGetAll(): List<UnlockConfigData> {
        val result = handleResult(requestIO { apiService.unlockConfigGetAll() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun bannerList(bannerPosition: String?): List<BannerConfigData> {
        val result = handleResult(requestIO { apiService.bannerList(BannerListRequest(bannerPosition)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun photoTogetherGenerate(request: PhotoTogetherGenerateRequest): PhotoTogetherGenerateData {
        val result = handleResult(requestIO { apiService.photoTogetherGenerate(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun submitUserFeedback(aiTask: String, interactiveScene: String, chatCelebrity: String): Boolean {
        val request = UserFeedbackRequest(aiTask, interactiveScene, chatCelebrity)
        val result = handleResult(requestIO { apiService.submitUserFeedback(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun crashReport(content: String): Boolean {
        val result = handleResult(requestIO { apiService.crashReport(CrashReportRequest(content)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun versionCheck(versionCode: Long): List<SystemUpdataData> {
        val result = handleResult(requestIO { apiService.versionCheck(VersionCheckRequest(versionCode)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun closeVersionUpdate(subChannelId: String): Boolean {
        val result = handleResult(requestIO { apiService.closeVersionUpdate(CloseVersionUpdateRequest(subChannelId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
