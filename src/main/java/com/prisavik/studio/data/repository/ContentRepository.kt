package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.ContentApiService
import com.prisavik.studio.data.api.GuideHobbyTagsRequest
import com.prisavik.studio.data.api.GuideSubmitV5Request
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.role.GuideHobbyTagV5Data
import com.prisavik.studio.data.model.remote.system.IntimacyConfigData

/**
 * 内容 Repository：亲密度配置、问候、引导页
 */
class ContentRepository : BaseRepository() {

    private val apiService by lazy { RetrofitConfig.createService(ContentApiService::class.java) }

    suspend fun getAiIntimacy(): IntimacyConfigData {
        val result = handleResult(requestIO { apiService.getAiIntimacy() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun greetingTrigger(): Boolean {
        val result = handleResult(requestIO { apiService.greetingTrigger() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun guideHobbyTagsByGender(gender: Int): List<GuideHobbyTagV5Data> {
        val result = handleResult(requestIO { apiService.guideHobbyTagsByGender(GuideHobbyTagsRequest(gender)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun guideSubmitV5(request: GuideSubmitV5Request): Boolean {
        val result = handleResult(requestIO { apiService.guideSubmitV5(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
